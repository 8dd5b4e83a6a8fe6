package eu.velvevo.wsp.service.importer;

import com.velvevo.m.bdp.item.HQCode;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.NoItemTypeFoundException;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.rename.HRenamingPlanSet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.collections.ISrcCollectionHandler;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.rights.SrcFeatureRights;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.log.ChronoMgr;
import eu.velvevo.commons.log.ChronoPoint;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Imports a zip archive into a workspace, below an optional reference path. Rejected srcUris and
 * the error are kept for the result.
 */
public class SvcImportDialog extends SvcDialogBase {

  public static final String CDACTION_Import = "Import";

  /**
   * Relative behaviors resolve an entry as a path under the target node, absolute ones as a srcUri
   * from it. "none" skips the entry, "replace" overwrites, and "replaceFolder" empties an existing
   * folder first.
   */
  public enum EImportBehavior {
    ifAbsent_relative, replace_relative, none_absolute, replaceFolder_absolute;

    public boolean isAbsolute(){
      return this == none_absolute || this == replaceFolder_absolute;
    }

    public boolean isNone(){
      return this == none_absolute;
    }

    public boolean isReplace(){
      return this == replace_relative || this == replaceFolder_absolute;
    }

    public boolean isReplaceFolder(){
      return this == replaceFolder_absolute;
    }

  }

  static public ChronoPoint sChrono = ChronoMgr.register(SvcImportDialog.class.getName());

  /** Le flux zip de l'import */
  protected InputStream fParamStream;
  protected String fParamWspTarget;
  protected String fParamRefUriTarget;
  protected List<ImportBehavior> fParamImportBehaviors = new ArrayList<>();

  /**
   * Le Wsp cible
   */
  protected IHWorkspace fWspTarget;
  /**
   * Le node cible
   */
  protected ISrcNode fParentTarget;

  protected ILogMsg fError;

  protected List<String> fSrcUriRejected;

  protected List<String> fSrcUriImported = new ArrayList<>();

  public SvcImportDialog(SvcImport pService) {
    super(pService);
  }

  public InputStream getParamStream() {
    return fParamStream;
  }

  public void setParamStream(InputStream pParamStream) {
    this.fParamStream = pParamStream;
  }

  public String getParamWspTarget() {
    return fParamWspTarget;
  }

  public void setParamWspTarget(String pParamWspTarget) {
    this.fParamWspTarget = pParamWspTarget;
  }

  public String getParamRefUriTarget() {
    return fParamRefUriTarget;
  }

  public void setParamRefUriTarget(String pParamRefUriTarget) {
    this.fParamRefUriTarget = pParamRefUriTarget;
  }

  public List<ImportBehavior> getParamImportBehaviors() {
    return fParamImportBehaviors;
  }

  public void setParamImportBehavior(String pRootUri, EImportBehavior pBehavior) {
    this.fParamImportBehaviors.add(new ImportBehavior(pRootUri, pBehavior));
  }

  public void setParamReplaceTarget(boolean pParamReplaceTarget) {
    // An empty root has depth 0, so after sorting it is tested after every more specific root.
    setParamImportBehavior("", pParamReplaceTarget ? EImportBehavior.replace_relative : EImportBehavior.ifAbsent_relative);
  }

  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcImportReader.SINGLETON;
  }


  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return (pDeclaredInExecFrame != null) ? pDeclaredInExecFrame : SvcImportSender.SINGLETON;
  }


  /**
   * @return le wsp cible de l'import.
   */
  public IHWorkspace getWorkspace() {
    return fWspTarget;
  }

  /**
   * Retourne la liste des srcUri refusés.
   *
   * @return Une liste de String ou null si rien n'a été rejeté.
   */
  public List<String> getSrcUriRejected() {
    return fSrcUriRejected;
  }

  /**
   * Retourne la liste des srcUri des fichiers écrits.
   */
  public List<String> getSrcUriImported() {
    return fSrcUriImported;
  }

  public ILogMsg getError() {
    return fError;
  }

  public String getDefaultCdAction() {
    return CDACTION_Import;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();
    if (CDACTION_Import.equals(vCdAction)) {
      // -- Recherche et vérifie existence de la target + contrôle des droits --
      try {
        findTarget();
        if (fWspTarget != null) {
          // Vérifie la sécurité voulue
          if (ScSecurity.isEnhancedSecurity()) {
            fWspTarget.checkPermission(SvcImport_Perms.Import, fParentTarget);
          }
          // Le srcNode est ok, on load les datas
          if (fError == null) {
            importDatas();
          }
        }
      } catch (ScSecurityError e) {
        throw e;
      } catch (Exception e) {
        fError = new LogMsg(LogMgr.getMessage(e));
      }
    } else {
      vResult = super.xExecuteDialog();
    }
    return vResult;
  }

  /**
   * (Utilisation interne)
   */
  public void executeImport() {
    findTarget();
    if (fError != null) {
      throw LogMgr.newException(fError.getMessage());
    }
    importDatas();
  }

  /**
   * Test les entrees d'importBehavior, l'entry d'uriRoot le plus profond et qui s'applique. S'il n'y en à aucun, c'est 'ifAbsent_relative' qui est appliquée.
   *
   * @param pFromSrcUri l'uri d'un objet, dépendant du wsp cible, ressouce, dir ou item.
   * @return l'importBehavior determiné.
   * @see {@link EImportBehavior}
   */
  protected EImportBehavior getBehaviorFor(String pFromSrcUri) {
    // The first match is the deepest root only once importDatas has sorted the list. Before that,
    // matching follows insertion order.
    for (ImportBehavior vBehav : fParamImportBehaviors) {
      if (SrcFeatureUris.isAncestorOrSameUri(vBehav.uriRoot, pFromSrcUri)) {
        return vBehav.behavior;
      }
    }
    return EImportBehavior.ifAbsent_relative;
  }

  /**
   * Implémentation: on copie le flux zip dans un fichier temporaire puis on le décompresse dans le wsp.
   */
  protected void importDatas() {
    long vStart = sChrono.begin();
    // Must run before any getBehaviorFor call made by copyDatas.
    fParamImportBehaviors.sort(depthUriCmp);
    // Field updates are bracketed: started here, ended on success, cancelled on any Throwable.
    IFieldsUpdaterAspect vUpdater = fWspTarget.findNodeByUri("").getAspect(IFieldsUpdaterAspect.TYPE); // Gete un fieldUpdater, le wsp lui renvoi un updater si le wsp le gere.
    if (vUpdater != null) {
      vUpdater.startUpdateFields();
    }
    try {

      // On lit le stream
      Path vPath = Files.createTempFile("import", ".scarch");
      ZipFile vZip = null;
      try {
        Files.copy(fParamStream, vPath, StandardCopyOption.REPLACE_EXISTING);
        vZip = new ZipFile(vPath.toFile());
        // On construit le plan d'import (gestion des nouveaux Ids => mappage)
        copyDatas(vZip, renamingPlanForImport(vZip));
      } finally {
        if (vZip != null) {
          try {
            vZip.close();
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
        Files.delete(vPath);
      }
    } catch (Throwable e) {
      if (vUpdater != null) {
        vUpdater.cancelUpdateFields();
      }
      throw TunneledException.wrap(e);
    }
    if (vUpdater != null) {
      vUpdater.endUpdateFields();
    }
    sChrono.end(vStart);
  }

  protected static Comparator<ImportBehavior> depthUriCmp = new Comparator<ImportBehavior>() {
    @Override
    public int compare(ImportBehavior pBehavior1, ImportBehavior pBehavior2) {
      // Deepest root first, e.g. "a/b" (2) before "a" (1) before "" (0).
      return getDepthUri(pBehavior2.uriRoot) - getDepthUri(pBehavior1.uriRoot);
    }

    int getDepthUri(String pSrcUri) {
      if (pSrcUri.isEmpty()) {
        return 0;
      }
      int vResult = 1;
      // Depth is the number of '/' plus one: "a/b/c" gives 3.
      for (int vIdx = pSrcUri.indexOf('/'); vIdx >= 0; vIdx = pSrcUri.indexOf('/', vIdx + 1)) {
        vResult++;
      }
      return vResult;
    }
  };

  /**
   * Construit le plan de mapping pour l'import.
   *
   * @param pFrom L'archive source pour l'import
   * @return le plan de remplacement
   * @throws Exception
   */
  protected RenamingPlanImport renamingPlanForImport(ZipFile pFrom) throws Exception {
    // First pass: each ~air item entry is mapped to its live node, to the node of the same id in
    // the trash, or to a node newly created from the entry.
    RenamingPlanImport vPlan = new RenamingPlanImport(this, fWspTarget.findNodeByUri(""), fParentTarget.getSrcUri(), fWspTarget.getWspDefinition().isIdAware());
    // On parcours les uriRef using the scarchive to find ids (only for non trashedNode).
    final Enumeration<? extends ZipEntry> vEntries = pFrom.entries();
    while (vEntries.hasMoreElements()) {
      ZipEntry vEntry = vEntries.nextElement();
      String vName = vEntry.getName();
      // Nominal case
      if (isAirPrefix(vName)) {
        if (vName.endsWith("/")) {
          // Directory entries end with '/', removed so the name is a srcUri without the leading
          // '/'.
          vName = vName.substring(0, vName.length() - 1);
        }
        if (WspSrcUtil.getWspNodeType(vName) == IWspSrc.WspNodeType.item) {
          final String vSrcUri = "/".concat(vName);
          final ISrcNode vNode = fWspTarget.findNodeByUri(vSrcUri);
          // A negative content status means no node at that uri, and only then is the trash
          // searched for its id.
          if (vNode.getContentStatus() < 0) {
            // check trashed node.
            final String vSrcId = SrcFeatureIds.getSrcId(vNode);
            final ISrcNode vWspRoot = fWspTarget.findNodeByUri("");
            if (SrcFeatureHistory.getTrashedNode(vWspRoot, vSrcId) == null) {
              // The trashed node doesn't exist, create the node from the archive entry.
              final ISrcCollectionHandler vColHandler = vWspRoot.getAspect(ISrcCollectionHandler.TYPE);
              final Map<String, Object> vFields = Collections.singletonMap(SrcFeatureFields.DATAKEY_CONTENTNAME, HQCode.hGetCodeFromUri(vSrcUri));
              // Directory entries create the entry without content.
              final InputStream vInput = vEntry.isDirectory() ? null : pFrom.getInputStream(vEntry);
              ISrcNode vTarget = vColHandler.createEntry("air", vInput, vFields).getAspect(ISrcNode.TYPE);
              vPlan.addRenamingEntry(vSrcUri, vTarget);
            } else {
              // The trashed node exist, don't try to import the node.
              vPlan.addRenamingEntry(vSrcUri, vNode);
            }
          } else {
            // The node exist, don't try to import the node.
            vPlan.addRenamingEntry(vSrcUri, vNode);
          }
        }
      }
    }
    return vPlan;
  }

  protected boolean isAirPrefix(String pZipFileName) {
    // Teste si le nom commence par ~air/ (le préfixe sans son / initial).
    final String PREFIX_AIR = "/~air";
    int vLenAir = PREFIX_AIR.length() - 1;
    // Example: "~air/x" matches, while "~air/" (nothing after the slash) and "~airx/y" do not.
    return PREFIX_AIR.regionMatches(1, pZipFileName, 0, vLenAir) && pZipFileName.length() > (vLenAir + 1) && pZipFileName.charAt(vLenAir) == '/';
  }

  protected boolean isExtPrefix(String pZipFileName) {
    // Teste si le nom commence par ~ext/ (le préfixe sans son / initial).
    final String PREFIX_EXT = "/~ext";
    int vLenExt = PREFIX_EXT.length() - 1;
    return PREFIX_EXT.regionMatches(1, pZipFileName, 0, vLenExt) && pZipFileName.length() > (vLenExt + 1) && pZipFileName.charAt(vLenExt) == '/';
  }

  /**
   * Le deversement des contenus
   *
   * @param pFrom
   * @param pRenamingPlan
   * @throws Exception
   */
  protected void copyDatas(ZipFile pFrom, RenamingPlanImport pRenamingPlan) throws Exception {
    try {
      WspSrcUtil.setCurrentRenamingPlan(pRenamingPlan);
      // On parcours les entrées du zip
      final Enumeration<? extends ZipEntry> vEntries = pFrom.entries();
      while (vEntries.hasMoreElements()) {
        final ZipEntry vZipEntry = vEntries.nextElement();
        String vPath = vZipEntry.getName();
        if (!vPath.startsWith(".")) { // Les chemins commençant par . sont ignorés.
          // "a/b/" gives "/a/b" and "a/b.xml" gives "/a/b.xml".
          String vFromSrcUri = vPath.endsWith("/") ? "/" + vPath.substring(0, vPath.length() - 1) : "/" + vPath;
          try {
            final EImportBehavior vBehavior = getBehaviorFor(vFromSrcUri);
            if (vBehavior.isNone()) {
              continue;
            }
            if (pRenamingPlan != null) {
              // Set before resolving and writing, so relative references resolve from the entry
              // being copied.
              pRenamingPlan.setFromSrcUri(vFromSrcUri);
            }
            boolean vReplaceTarget = vBehavior.isReplace(); // Dans le cas de l'absolute, on teste avec replace.
            if (isAirPrefix(vPath)) {
              if (vZipEntry.isDirectory()) {
                continue; // On ne cree pas d'orphelin.
              }
              vPath = vFromSrcUri; // Les paths des ~air ont un id, pas un path...
              if (pRenamingPlan != null) {
                String vNewSrcUri = pRenamingPlan.getNewRefUri(vFromSrcUri);
                if (!vFromSrcUri.equals(vNewSrcUri)) { // Le plan exprime un changement d'ID.
                  // A changed id forces replacement even when the behavior would only create
                  // absent nodes.
                  vReplaceTarget = true; // Cas d'écrasement d'un item trashé par un autre portant le même Id.
                }
                vFromSrcUri = vNewSrcUri;

              }
            } else if (isExtPrefix(vPath) && fWspTarget.getWspDefinition().isIdAware()) { // Un workspace Id aware ne doit jamais contenir un ext.
              continue; // On ne l'importe pas.
            }
            // Absolute behaviors look up the srcUri from the parent target, relative ones the zip
            // path below it.
            final ISrcNode vTarget = vBehavior.isAbsolute() ? fParentTarget.findNodeByUri(vFromSrcUri) : SrcFeaturePaths.findNodeByPath(fParentTarget, vPath, false);
            // Répertoire
            if (vZipEntry.isDirectory()) {
              // On ne traite que les nodes physiques, les nodes historisés (reachable/obsolete)
              // restent où ils sont. => Avance rapide.
              if (WspSrcUtil.isLiveUri(vTarget.getSrcUri())) {
                final int vSt = vTarget.getContentStatus();
                if (vSt != ISrcNode.STATUS_FOLDER) { // Le node n'est pas encore un dossier
                  vTarget.createAsFolder(); // Cree si nécessaire + OK si existe déjà
                } else if (vBehavior.isReplaceFolder()) {
                  vTarget.removeSrc();
                  vTarget.createAsFolder();
                }
              }
            } else { // Fichier
              // Recopie sur le filesystem
              if (SrcFeatureRights.isAllowed(vTarget, SrcFeatureRights.RIGHT_WRITE)) { // le noeud est accessible en ecriture
                if (vReplaceTarget) {
                  SrcFeatureStreams.writeFrom(vTarget, pFrom.getInputStream(vZipEntry));
                  fSrcUriImported.add(vTarget.getSrcUri());
                } else { // Ne remplace que si le node n'existe pas d'où le choix du -1 arbitraire...
                  if (vTarget.getContentStatus() == ISrcNode.STATUS_NULL) {
                    SrcFeatureStreams.writeFrom(vTarget, pFrom.getInputStream(vZipEntry));
                    fSrcUriImported.add(vTarget.getSrcUri());
                  }
                }
              } else if (vTarget.getContentStatus() == ISrcNode.STATUS_NULL) { // Refus d'écrire tout en voulant cree un nouvel item
                if (fSrcUriRejected == null) {
                  fSrcUriRejected = new ArrayList<>();
                }
                fSrcUriRejected.add(vTarget.getSrcUri());
              }
            }
          } catch (NoItemTypeFoundException e) {
            // Aucun type d'item trouvé pour cette entrée : elle est rejetée.
            if (fSrcUriRejected == null) {
              fSrcUriRejected = new ArrayList<>();
            }
            fSrcUriRejected.add(e.getSrcUriRejected());
            LogMgr.removeException(e); // On supprime l'exception, l'information ne sera pas loggé.
          }
        }
      }
    } finally {
      // Cleared in finally so the plan is unset even when an entry throws.
      WspSrcUtil.setCurrentRenamingPlan(null);
    }
  }

  /**
   * Recherche le wsp et le node cibles.
   *
   */
  protected void findTarget() {
    try {
      // On failure fError is set and fParentTarget is left unset.
      fWspTarget = ((SvcWspBase) fService).getRepository(this).getWsp(getParamWspTarget(), true);
    } catch (Exception e) {
      LogMgr.addMessage(e, "Fail to get workspace : " + getParamWspTarget());
      fError = new LogMsg(LogMgr.getMessage(e));
      return;
    }
    if (fWspTarget == null) {
      fError = new LogMsg("Workspace '" + getParamWspTarget() + "' unknown.");
      return;
    }
    try {
      fParentTarget = fWspTarget.findNodeByUri("");
      // A null or empty refUri targets the workspace root.
      if (fParamRefUriTarget != null && fParamRefUriTarget.length() > 0) {
        fParentTarget = SrcFeaturePaths.findNodeByPath(fParentTarget, fParamRefUriTarget, false);
      }
    } catch (Exception e) {
      LogMgr.addMessage(e, "Fail to get srcNode target for refUri : " + fParamRefUriTarget);
      fError = new LogMsg(LogMgr.getMessage(e));
      return;
    }
  }

  static class ImportBehavior {
    public String uriRoot;
    public EImportBehavior behavior;

    public ImportBehavior(String pUriRoot, EImportBehavior pBehavior) {
      uriRoot = pUriRoot;
      behavior = pBehavior;
    }

  }

  /**
   * Maps archive references to target uris. fFromSrcUri must hold the entry being copied before a
   * relative reference is resolved.
   */
  protected class RenamingPlanImport extends HRenamingPlanSet {
    protected SvcImportDialog fDialog;
    protected String fImportRootUri;
    protected String fFromSrcUri; // Lors de la copie/écriture, change la fromSrcUri.

    public RenamingPlanImport(SvcImportDialog pDialog, ISrcServer pOldIdResolver, String pImportRootUri, boolean pTargetIdAware) {
      super(pOldIdResolver, pTargetIdAware, null);
      fDialog = pDialog;
      fImportRootUri = pImportRootUri;
    }

    /**
     * Surchage de getNewRefUri. Pour générer un idTarget à partir d'un chemin relatif, il faut le convertir en srcUri à partir de la fromSrcUri. Une fois mis au format absolu, l'importRootUri peut être appliqué.
     */
    @Override
    public String getNewRefUri(String pOldSrcRef) {
      if (SrcFeatureIds.isSrcId(pOldSrcRef)) {
        return super.getNewRefUri(pOldSrcRef);
      } else if (SrcFeaturePaths.isPathAbsolute(pOldSrcRef)) {
        // An absolute path gets the import root prepended unless its behavior is absolute, e.g.
        // root "/dest" and "/a/b.xml" give "/dest/a/b.xml".
        return super.getNewRefUri(
            (!fImportRootUri.isEmpty() && !fDialog.getBehaviorFor(pOldSrcRef).isAbsolute()) ? fImportRootUri.concat(pOldSrcRef) : pOldSrcRef);
      }
      // A relative reference is first made absolute from the current entry's srcUri.
      String vOldSrcUri = SrcFeaturePaths.resolvePath2Uri(pOldSrcRef, fFromSrcUri, true);
      if (!fImportRootUri.isEmpty() && !fDialog.getBehaviorFor(vOldSrcUri).isAbsolute()) {
        vOldSrcUri = fImportRootUri.concat(vOldSrcUri);
      }
      // Stocke l'absolute quoi qu'il arrive
      return super.getNewRefUri(vOldSrcUri);
    }

    public void setFromSrcUri(String pFromSrcUri) {
      fFromSrcUri = pFromSrcUri;
    }
  }
}
