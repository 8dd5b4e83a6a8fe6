/*
 * Keeps the registry of installed packs, loads system and user packs at start-up, installs new
 * packs uploaded as jar streams and answers version- and language-aware lookups across all usable
 * packs. The map of packs, locked on itself, is shared by installation, lookup and removal. Each
 * lookup runs one of the nested filter classes over every installed pack without a fatal error,
 * and the filter accumulates the best match. Installing copies the stream into a dot-named temp
 * folder, names the pack from the MD5 of its bytes, reads its descriptor, installs its resources
 * and class loaders, and moves it to a folder named by that id. When the resource manager is a
 * ResMgrInRam, each pack's jar filesystem stays open and resources are read straight from it, so
 * the order of moving, opening and closing changes with that mode.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolDigests;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.collections.ListFilterBase;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.commons.util.path.SharedFs;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IPackListener;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.res.IClassLoaderMgr;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;
import eu.velvevo.wsp.res.impl.ResMgrInRam;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PackMgr implements IPackMgr {

  /**
   * Name of the descriptor read from the root of each pack jar; the second name is the jar file
   * stored in each pack folder.
   */
  static public String sPackDescFileName = "packdesc.xml";
  static public String sPackFileName = "pack.wsppack";

  /**
   * Root folder for user-installed packs; while it is null the manager is in fixed mode and
   * installPack throws.
   */
  protected Path fRootPacks;
  protected Path fSystemRootPacks;
  /**
   * System pack jar files loaded one by one; the next list holds bare descriptor files that sit
   * outside any jar.
   */
  protected List<Path> fSystemPacks;
  protected List<Path> fSystemDescPacks;
  protected IResMgr fResMgr;
  protected IExecutor fExecutor;

  /**
   * Packs keyed by id; every access except closePackMgr synchronizes on this map.
   */
  protected Map<String, Pack> fPacks = new HashMap<>();
  protected SecuredBag<IPackListener> fListeners = new SecuredBag<>();
  protected ScVersion fMinFrameworkPackVersion = ScVersion.UNDEFINED_VERSION;
  /**
   * True only when the resource manager is a ResMgrInRam (set in setResMgr); then jar filesystems
   * are kept open in the packs and resources are read from them.
   */
  protected boolean fHoldResInPacks;

  // classes util pour la recherche dans les paquets
  protected static class FilterRes extends ListFilterBase<IRes> {
    public String fKey; // Clé cherchée
    public String fLang; // Langue exacte
    public ScVersion fMaxVersion; // Contraintes : la version doit être dans cet intervalle.
    public ScVersion fMinVersion;

    public IRes fBestMatch = null; // Rechlutat : le meilleur match

    public FilterRes(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion) {
      fKey = pKey;
      fLang = pLang;
      fMaxVersion = pMaxVersion;
      fMinVersion = pMinVersion;
    }

    @Override
    public boolean add(IRes pItem) {
      // Accepts an item only when its key is equal, its language is equal (a null fLang accepts
      // any) and its version is within the bounds; of those it keeps the highest version, so
      // candidates 1.2 and 1.5 leave 1.5 as fBestMatch. The method always returns true.
      if (pItem.getKey().equals(fKey) && (fLang == null || fLang.equals(pItem.getLang())) && pItem.getVersion().isContainedIn(fMaxVersion, fMinVersion)) {
        if (fBestMatch != null) {
          if (fBestMatch.getVersion().compareTo(pItem.getVersion()) < 0) {
            fBestMatch = pItem;
          }
        } else {
          fBestMatch = pItem;
        }
      }
      return true;
    }
  }

  protected static class FilterWspType extends ListFilterBase<IWspTypeDef> {
    public String fKey; // Clé cherchée
    public String fPreferedLang;// Plus ou moins exacte
    public ScVersion fMaxVersion; // Contraintes : la version doit être dans cet intervalle.
    public ScVersion fMinVersion;

    public IWspTypeDef fBestMatch = null; // Rechlutat : le meilleur match
    public int fMatchLangScore = 0;

    public FilterWspType(String pKey, String pPreferedLang, ScVersion pMaxVersion, ScVersion pMinVersion) {
      fKey = pKey;
      fPreferedLang = pPreferedLang;
      fMaxVersion = pMaxVersion;
      fMinVersion = pMinVersion;
    }

    @Override
    public boolean add(IWspTypeDef pItem) {
      // Ranking: when the current best is in a pack with a fatal error and the candidate's pack
      // has none, the candidate wins outright; otherwise a higher language-match score wins, and
      // on an equal score the higher version wins.
      if (pItem.getKey().equals(fKey) && pItem.getVersion().isContainedIn(fMaxVersion, fMinVersion)) {
        int vMatchLangScore = LangUtils.matchLang(fPreferedLang, pItem.getLang()); // on essaie de matcher au max la langue...
        if (fBestMatch != null) {
          if (fBestMatch.getPack().getError().isFatalError() && !pItem.getPack().getError().isFatalError()) { // especially in point of tool (use to resolve repositories) :
            // le package d'origine en erreur n'est
            // pas utilisable alors qu'un meilleur
            // package peut être utilisé du même
            // type
            fBestMatch = pItem;
            fMatchLangScore = vMatchLangScore;
          } else {
            if (vMatchLangScore > fMatchLangScore) {
              fBestMatch = pItem;
              fMatchLangScore = vMatchLangScore;
            } else {
              if (vMatchLangScore == fMatchLangScore) {
                if (fBestMatch.getVersion().compareTo(pItem.getVersion()) < 0) {
                  fBestMatch = pItem;
                  fMatchLangScore = vMatchLangScore;
                }
              }
            }
          }
        } else {
          fBestMatch = pItem;
          fMatchLangScore = vMatchLangScore;
        }
      }
      return true;
    }
  }

  protected static class FilterWspOptionForParent extends ListFilterBase<IWspTypeDef> {
    public String fParentKey; // Clé cherchée
    public String fParentLang;// Ce que l'on souhaite au max
    public ScVersion fParentVersion;

    public List<IWspOptionDef> fResult = new ArrayList<>();

    public FilterWspOptionForParent(String pParentKey, String pParentLang, ScVersion pParentVersion) {
      fParentKey = pParentKey;
      fParentLang = pParentLang;
      fParentVersion = pParentVersion;
    }

    @Override
    public boolean add(IWspTypeDef pItem) {
      // Non-option type definitions return false straight away.
      if (!pItem.isOption()) {
        return false;
      }
      IWspOptionDef vOption = (IWspOptionDef) pItem;
      // The option must name this parent key, and the parent's version must fall within the
      // option's declared parent version range.
      if (vOption.getParentKey().equals(fParentKey) && fParentVersion.isContainedIn(vOption.getParentMaxVersion(), vOption.getParentMinVersion())) {
        int vMatchLangScore = LangUtils.matchLang(fParentLang, vOption.getParentLang()); // on essaie de matcher au max la langue...

        int vBestMatchOffset = -1;
        IWspOptionDef vBestMatch = null;
        // At most one slot per option key and major version: with an equal language score, 2.1 is
        // replaced by 2.3, while 3.0 gets a slot of its own.
        for (int i = 0; i < fResult.size(); i++) {
          if (fResult.get(i).getKey().equals(vOption.getKey()) && fResult.get(i).getVersion().getMajorVersion() == vOption.getVersion().getMajorVersion()) {
            vBestMatchOffset = i;
            vBestMatch = fResult.get(i);
            break;
          }
        }
        if (vBestMatch != null) {
          int vBestMatchLangScore = LangUtils.matchLang(fParentLang, vBestMatch.getParentLang());
          if (vMatchLangScore > vBestMatchLangScore) {
            fResult.set(vBestMatchOffset, vOption);
          } else if (vMatchLangScore == vBestMatchLangScore) {
            if (vBestMatch.getVersion().compareTo(vOption.getVersion()) < 0) {
              fResult.set(vBestMatchOffset, vOption);
            }
          }
        } else {
          fResult.add(vOption);
        }
      }
      return true;
    }
  }

  /**
   * Classe pour filtrer la liste de res en ne conservant que les plus récentes pour une clef/majorVersion/lang
   */
  protected static class FilterLatestWspTypeDef extends ListFilterBase<IWspTypeDef> {
    /**La liste résultat*/
    public List<IWspTypeDef> fResult = new ArrayList<>();
    protected boolean fIncludeOptions;

    public FilterLatestWspTypeDef(boolean pIncludeOptions) {
      fIncludeOptions = pIncludeOptions;
    }

    @Override
    public boolean add(IWspTypeDef pWspTypeDef) {
      // Options are dropped unless the constructor asked for them.
      if (!fIncludeOptions && pWspTypeDef.isOption()) {
        return false;
      }
      for (int i = 0; i < fResult.size(); i++) {
        IWspTypeDef vWspTypeDefInResult = fResult.get(i);
        // Groups by key, major version and exact language and keeps the highest version: 1.2 fr
        // then 1.4 fr leaves 1.4, while 1.4 en or 2.0 fr adds a new entry.
        if (vWspTypeDefInResult.getKey().equals(pWspTypeDef.getKey()) && vWspTypeDefInResult.getVersion().getMajorVersion() == pWspTypeDef.getVersion().getMajorVersion() && vWspTypeDefInResult.getLang().equals(pWspTypeDef.getLang())) { // On a
          // trouvé
          if (vWspTypeDefInResult.getVersion().compareTo(pWspTypeDef.getVersion()) < 0) { // Le
            // lauréat
            // c'est
            // ce
            // pusher
            fResult.set(i, pWspTypeDef);
          }
          return true;
        }
      }
      // Top on a pas trouvé de clé/version/lang
      // On addition
      fResult.add(pWspTypeDef);
      return true;
    }

  }

  @Override
  public IPack getPack(String pIdPack) throws Exception {
    // Returns null when no pack has this id.
    synchronized (fPacks) {
      return fPacks.get(pIdPack);
    }

  }

  @Override
  public IPack installPack(InputStream pJarStream, boolean pAsynch) throws Exception {
    Path vTmpFolder = null;
    // The stream is wrapped so that an MD5 digest is computed while it is copied; the pack id is
    // the URL-safe Base64 of that digest, so uploads of identical bytes get the same id.
    try (PoolDigests.MdInputstream vIn = new PoolDigests.MdInputstream(pJarStream, "MD5")) {
      if (fRootPacks == null)
        throw new ScException("PackMgr is in fixed mode : no root folder defined for user installations.");
      // The temp folder name starts with "." (see createTempFolder), so loadInstalledPacks deletes
      // it at the next start if the install never finished.
      vTmpFolder = createTempFolder(fRootPacks);
      Path vPackFile = vTmpFolder.resolve(PackMgr.sPackFileName);
      try (OutputStream vOut = Files.newOutputStream(vPackFile)) {
        StreamUtils.write(vIn, vOut);
      }
      String vId = Base64.encode(null, vIn.getHash(), 0, vIn.getHash().length, Base64.MAP_RFC3548_URLSAFE).toString();
      Pack vPack = new Pack(vId, this, IPack.InstallStatus.installPending);

      // addPack registers the new pack only when its id is free. If a pack with this id is still
      // pending, this upload is discarded and that pack is returned. If it exists in any other
      // state, the map keeps it and the install below goes on with the new object.
      Pack vOldPack = addPack(vPack);
      if (vOldPack != null && vOldPack.getInstallStatus() == IPack.InstallStatus.installPending) {
        PathUtils.deletePath(vTmpFolder, false);
        return vOldPack;
      }

      // In asynchronous mode the caller gets the pack while it is still installPending, and the
      // addedPack event marks the end. Errors during the install are handled inside xInstallPack
      // and do not reach the catch below.
      if (pAsynch) {
        fExecutor.execute(new Runnable() {
          @Override
          public void run() {
            xInstallPack(vPackFile, vPack);
          }
        });
      } else {
        xInstallPack(vPackFile, vPack);
      }
      return vPack;
    } catch (Exception e) {
      // Only errors raised before or during the copy land here; the temp folder is removed before
      // the error is rethrown.
      if (vTmpFolder != null)
        PathUtils.deletePath(vTmpFolder, false);
      throw e;
    }
  }

  @Override
  public void uninstallPack(IPack pPack) {
    // The jar filesystem on the pack file is force-closed first, because in held mode it stays
    // open and would keep the file in use during deletion. The event fires only if the pack was
    // still in the map.
    Path vFinalTarget = getFinalFolderPath(pPack);
    SharedFs.forceCloseFs(SharedFs.toJarUri(vFinalTarget.resolve(PackMgr.sPackFileName).toUri()));
    PathUtils.deletePath(vFinalTarget);
    if (removePack(pPack)) {
      fireEvent(pPack, IPackListener.EventType.removedPack);
    }
  }

  @Override
  public List<IPack> listAllPacks(List<IPack> pList) throws Exception {
    // Appends to the caller's list, or to a new one when null, so the result can be combined with
    // earlier content.
    if (pList == null)
      pList = new ArrayList<>();
    synchronized (fPacks) {
      pList.addAll(fPacks.values());
    }
    return pList;
  }

  @Override
  public IRes findRes(String pKeyRes, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion) {
    FilterRes vFilter = new FilterRes(pKeyRes, pLang, pMaxVersion, pMinVersion);
    synchronized (fPacks) {
      for (IPack vPack : fPacks.values()) {
        // TODO concurrent
        if (vPack.getInstallStatus() == IPack.InstallStatus.installed && !vPack.getError().isFatalError()) {
          vPack.listRes(vFilter);
        }
      }
    }
    return vFilter.fBestMatch;
  }

  @Override
  public IWspTypeDef findWspTypeDef(String pKey, String pPreferedLang, ScVersion pMaxVersion, ScVersion pMinVersion, boolean pSearchInPackInError) {
    FilterWspType vFilter = new FilterWspType(pKey, pPreferedLang, pMaxVersion, pMinVersion);
    synchronized (fPacks) {
      // TODO concurrent
      for (IPack vPack : fPacks.values()) {
        if (vPack.getInstallStatus() == IPack.InstallStatus.installed && (pSearchInPackInError || !vPack.getError().isFatalError())) {
          vPack.listWspTypeDef(vFilter);
        }
      }
    }
    return vFilter.fBestMatch;
  }

  @Override
  public List<IWspOptionDef> findWspOptionDefForParent(String pParentKey, String pParentLang, ScVersion pParentVersion) {
    FilterWspOptionForParent vFilter = new FilterWspOptionForParent(pParentKey, pParentLang, pParentVersion);
    synchronized (fPacks) {
      // TODO concurrent
      for (IPack vPack : fPacks.values()) {
        if (vPack.getInstallStatus() == IPack.InstallStatus.installed && !vPack.getError().isFatalError()) {
          vPack.listWspTypeDef(vFilter);
        }
      }
    }
    return vFilter.fResult;
  }

  @Override
  public List<IWspTypeDef> findLatestWspTypeDef(boolean pIncludeOptions) {
    FilterLatestWspTypeDef vFilter = new FilterLatestWspTypeDef(pIncludeOptions);
    synchronized (fPacks) {
      // TODO concurrent
      for (IPack vPack : fPacks.values()) {
        if (vPack.getInstallStatus() == IPack.InstallStatus.installed && !vPack.getError().isFatalError()) {
          vPack.listWspTypeDef(vFilter);
        }
      }
    }
    return vFilter.fResult;
  }

  public ScVersion getMinFrameworkPackVersion() {
    return fMinFrameworkPackVersion;
  }

  @Override
  public void addPackListener(IPackListener pListener) {
    fListeners.add(pListener);
  }

  @Override
  public void removePackListener(IPackListener pListener) {
    fListeners.remove(pListener);
  }

  @Override
  public void setResMgr(IResMgr pResMgr) {
    fResMgr = pResMgr;
    // The holding mode is derived here, so setResMgr must be called before initPackMgr or any
    // install.
    fHoldResInPacks = (fResMgr instanceof ResMgrInRam);
  }

  @Override
  public void setExecutor(IExecutor pExecutor) {
    fExecutor = pExecutor;
  }

  @Override
  public IResMgr getResMgr() {
    return fResMgr;
  }

  @Override
  public void initPackMgr() throws Exception {
    // The init-phase flag wraps all loading and is reset in the finally block even if loading
    // throws.
    fResMgr.setInitPhase(true);
    try {

      // on charges les packs systèmes décrits par des descripteurs packdesc.xml
      if (fSystemDescPacks != null) {
        for (Path vSystemPackDescFile : fSystemDescPacks) {
          try {
            // The id comes from the current map size: with two packs already registered, this one
            // becomes "~systemPack2".
            String vId = "~systemPack" + fPacks.size();
            Pack vPack = new Pack(vId, this, IPack.InstallStatus.installed);
            // No jar filesystem is passed here, so deployResFromPack resolves the resource URLs
            // with Paths.get.
            loadPackDesc(vPack, vSystemPackDescFile, true);
            // on met l'info dans le cache
            deployResFromPack(vPack, null);
            // on met l'info pour la requête
            addPack(vPack);
          } catch (Exception e) {
            LogMgr.publishException(e, "Init system pack desc failed : " + vSystemPackDescFile.toString());
          }
        }
      }

      // on charge d'abord les packs systèmes eux-mêmes.
      if (fSystemRootPacks != null)
        loadInstalledPacks(fSystemRootPacks, true);
      if (fSystemPacks != null) {
        for (Path vSystemPackFile : fSystemPacks) {
          try {
            if (Files.isRegularFile(vSystemPackFile)) {
              // The file path serves as both the jar location and the pack name.
              loadPack(vSystemPackFile, vSystemPackFile, true);
            } else {
              throw LogMgr.newException("'%s' is not a file", vSystemPackFile.toString());
            }
          } catch (Exception e) {
            LogMgr.publishException(e, "Init system pack failed : " + vSystemPackFile.toString());
          }
        }
      }
      if (fRootPacks != null)
        loadInstalledPacks(fRootPacks, false);
    } finally {
      fResMgr.setInitPhase(false);
    }
  }

  @Override
  public void closePackMgr() {
    // Each pack is closed before the map is cleared; a failure while closing the class loader
    // manager is only logged.
    for (Pack vPack : fPacks.values()) {
      vPack.closePack();
    }
    fPacks.clear();
    try {
      fResMgr.getClassLoaderMgr().close();
    } catch (Exception e) {
      LogMgr.publishException(e);
    }
    // TODO : supprimer les packs en cour d'install
  }

  private void loadInstalledPacks(Path pRootPacks, boolean pAsSystemPack) throws IOException {
    // User packs are sorted by folder modification time, oldest first; a time that cannot be read
    // compares as equal. System packs keep the listing order.
    List<Path> vList = PathUtils.listDir(pRootPacks, null);
    // tri sur la date d'installation (et non la date de déploiement)
    if (!pAsSystemPack)
      vList.sort((p1, p2) -> {
        try {
          return Files.getLastModifiedTime(p1).compareTo(Files.getLastModifiedTime(p2));
        } catch (Exception e) {
          return 0;
        }
      });

    for (Path vFolderPack : vList) {
      if (Files.isDirectory(vFolderPack)) {
        Path vName = vFolderPack.getFileName();
        // dossiers temporaires d'installation restants
        if (vName.toString().startsWith(".")) {
          PathUtils.deletePath(vFolderPack, false);
        } else {
          try {
            Path vPackPath = vFolderPack.resolve(PackMgr.sPackFileName);
            // For user packs, the folder name is the pack id.
            loadPack(vPackPath, vName, pAsSystemPack);
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    }
  }

  private void loadPack(Path pPackPath, Path pName, boolean pAsSystemPack) throws Exception {
    // A missing or unreadable pack file is skipped silently.
    if (Files.isReadable(pPackPath)) {
      SharedFs vJarFs = SharedFs.getFs(SharedFs.toJarUri(pPackPath.toUri()));
      boolean vHeld = false;
      try {
        Path vJarFileDesc = vJarFs.getFs().getPath(PackMgr.sPackDescFileName);
        Pack vPack = new Pack(pName.toString(), this, IPack.InstallStatus.installed);
        loadPackDesc(vPack, vJarFileDesc, pAsSystemPack);
        if (!pAsSystemPack)
          vPack.setInstallDate(Files.getLastModifiedTime(pPackPath).toMillis());

        // on met l'info dans le cache
        deployResFromPack(vPack, vJarFs);
        // vHeld is set only after deployResFromPack succeeds, so on any earlier exception the
        // filesystem is closed in the finally block.
        vHeld = fHoldResInPacks;
        // on met l'info pour la requête
        addPack(vPack);
      } finally {
        // Left open when resources are held in packs and deployResFromPack stored this filesystem
        // in the pack.
        if (!vHeld)
          vJarFs.close();
      }
    }
  }

  protected void addSystemPackDesc(Path pFilePathPack) {
    if (fSystemDescPacks == null) {
      fSystemDescPacks = new ArrayList<>();
    }
    fSystemDescPacks.add(pFilePathPack);
  }

  protected void setRootFolder(Path pRootPacks) throws Exception {
    fRootPacks = pRootPacks;
    // Creates the root and any missing parents.
    Files.createDirectories(fRootPacks);
  }

  public void setSystemRootPacks(Path pSystemRootPacks) {
    fSystemRootPacks = pSystemRootPacks;
  }

  public void addSystemRootPack(Path pSystemPackFile) {
    if (fSystemPacks == null)
      fSystemPacks = new ArrayList<>();
    fSystemPacks.add(pSystemPackFile);
  }

  public void setMinFrameworkPackVersion(ScVersion pMinFrameworkPackVersion) {
    fMinFrameworkPackVersion = pMinFrameworkPackVersion;
  }

  /**
   * Installe le pack dont la source est dans pTmpPackFile et défini par pPack
   *
   * @param pTmpPackFile
   * @param pPack
   */
  protected void xInstallPack(Path pTmpPackFile, Pack pPack) {
    // Tracks whether an install session is open, so the finally block ends it exactly once; it is
    // cleared just before the normal end dispatch.
    boolean vSessionStarted = false;
    try {
      Path vPackFile;
      // In held mode the folder is moved to its final place before the jar is opened, so the
      // filesystem kept in the pack points at the final file. Otherwise the pack is read from the
      // temp folder and moved only after the jar is closed.
      if (fHoldResInPacks) {
        vPackFile = movePackToFinalTargetFolder(pTmpPackFile.getParent(), pPack);
        vPackFile = vPackFile.resolve(PackMgr.sPackFileName);
      } else {
        vPackFile = pTmpPackFile;
      }
      SharedFs vJarFs = SharedFs.getFs(SharedFs.toJarUri(vPackFile.toUri()));
      try {
        Path vJarFileDesc = vJarFs.getFs().getPath(PackMgr.sPackDescFileName);
        if (Files.isRegularFile(vJarFileDesc)) {
          loadPackDesc(pPack, vJarFileDesc, false);
          pPack.setInstallDate(Files.getLastModifiedTime(vPackFile).toMillis());

          // With a fatal descriptor error the pack becomes installFailed, its folder (temp or
          // final) is deleted, and no event fires.
          if (pPack.getError().isFatalError()) {
            pPack.setInstallStatus(IPack.InstallStatus.installFailed);
            if (fHoldResInPacks) {
              vJarFs.close();
            }
            PathUtils.deletePath(vPackFile.getParent(), false);
            return;
          }
          // The pack keeps the open filesystem so resources can be read from it later.
          if (fHoldResInPacks)
            pPack.setJarFs(vJarFs);

          // Installation des ressources. Cette étape est commune pour tous les ResMgr
          fResMgr.dispatchStartInstallSession();
          vSessionStarted = true;
          // Resources are installed from their URLs inside the jar before the class loaders,
          // because installJavaClassLoaders looks the jars up among installed resources.
          for (IRes vRes : pPack.listRes(null)) {
            String vUrl = pPack.fSourceUrlRes.get(vRes);
            vRes.installRes(vJarFs.getFs().getPath(vUrl));
          }
          installJavaClassLoaders(pPack);

        } else {
          // A jar without a descriptor is marked malformed, and the throw leads to the cleanup
          // below.
          pPack.setErrorIfHigher(IPack.ErrorPack.malformedPack);
          throw new ScException("No " + PackMgr.sPackDescFileName + " file in this pack.");
        }
      } finally {
        if (!fHoldResInPacks)
          vJarFs.close();
      }
      // Déplacement si besoin dans le bon répertoire
      if (!fHoldResInPacks)
        movePackToFinalTargetFolder(pTmpPackFile.getParent(), pPack);

      // Enfin on reconnait la ressource
      pPack.setInstallStatus(IPack.InstallStatus.installed);
      vSessionStarted = false;
      fResMgr.dispatchEndInstallSession();
      fireEvent(pPack, IPackListener.EventType.addedPack);
    } catch (Exception e) { // En cas d'erreur on suppose que tout est parti en fumée : soit c'est le framework qui a évolué, ou une erreur
      // applicative du module...!
      // L'erreur est à réinstaller.
      LogMgr.publishException(e);
      // Any failure is recorded as at least unknownError, and a pending pack becomes
      // installFailed. Both the temp and the final folders are deleted, and in held mode the final
      // jar filesystem is force-closed first. The early return skips the duplicate cleanup.
      pPack.setErrorIfHigher(IPack.ErrorPack.unknownError);
      if (pPack.getInstallStatus() == IPack.InstallStatus.installPending) {
        pPack.setInstallStatus(IPack.InstallStatus.installFailed);
      }
      // nettoyage
      if (Files.exists(pTmpPackFile))
        PathUtils.deletePath(pTmpPackFile.getParent(), false);
      Path vFinalTarget = getFinalFolderPath(pPack);
      if (Files.exists(vFinalTarget)) {
        if (fHoldResInPacks)
          SharedFs.forceCloseFs(SharedFs.toJarUri(vFinalTarget.resolve(PackMgr.sPackFileName).toUri()));
        PathUtils.deletePath(vFinalTarget, false);
      }
      return;
    } finally {
      if (vSessionStarted)
        fResMgr.dispatchEndInstallSession();
    }

    // On ne peut avoir qu'un seul module avec cette definition (keyPack + version)
    // Detection de ceux là :
    try {
      // Once the install has succeeded, other packs with an equal definition but a different id
      // are removed from the map under the lock, and their folders are deleted after it is
      // released.
      List<Pack> vToDel = null;

      synchronized (fPacks) {
        for (Iterator<Pack> vIt = fPacks.values().iterator(); vIt.hasNext();) {
          Pack vPack = vIt.next();
          if (vPack.fId.equals(pPack.fId)) {
            continue; // Une installation sur une autre machine a peut être créé un Id
            // identique... Mais pasq la même definition...
          }
          if (vPack.isDefEquals(pPack)) {
            if (vToDel == null)
              vToDel = new ArrayList<>();
            vIt.remove();
            vToDel.add(vPack);
          }
        }
      }
      if (vToDel != null) {
        // On supprime d'abord...
        for (Pack vPack : vToDel) {
          // User pack folders live under fRootPacks and are named by pack id, matching
          // getFinalFolderPath.
          PathUtils.deletePath(fRootPacks.resolve(vPack.getIdPack()), false);
        }
      }
    } catch (Exception e) {
      // En cas d'erreur on laisse... On ne veut pas remettre en cause l'installation du module principal...
      // Car l'installation a déjà eu lieu
      LogMgr.publishException(e, "Cleanup pack failed.");
    }

  }

  // Installation des jars, dans l'ordre défini dans le pack.
  protected void installJavaClassLoaders(Pack pPack) {
    // A pack without class loader definitions installs none.
    if (pPack.getJavaClassLoaders() == null)
      return;
    IClassLoaderMgr vClsLoaderMgr = fResMgr.getClassLoaderMgr();
    for (JavaClassLoaderDef vClsLoader : pPack.getJavaClassLoaders()) {
      // Any loader with the same key is removed first, so a reinstall replaces it.
      vClsLoaderMgr.removeClassLoader(vClsLoader.getKey());
      List<Path> vJars = new ArrayList<>(); // On recompile la dependance vers les jars effectivement installé !
      for (JavaClassLoaderDef.ResDef vRDef : vClsLoader.getJars()) {
        // Passing the same version as both maximum and minimum asks for that exact version. A
        // missing resource is only traced, and the loader is built without that jar.
        IRes vRes = fResMgr.searchLocalRes(vRDef.key, vRDef.lang, vRDef.version, vRDef.version);
        if (vRes == null) {
          LogMgr.publishTrace("Res '%s' not found for JavaClassLoader '%s' in pack: %s", vRDef, vClsLoader.getKey(), pPack.getCodePack()); // On se contente d'envoyer un trace car ce n'est peut être qu'une indisponiblité passagère d'un jar.
        } else {
          // With include paths, each path is resolved inside the resource's local file; otherwise
          // the local file itself is the jar.
          if (vRDef.includePaths != null) {
            for (String vJarUriInRes : vRDef.includePaths) {
              vJars.add(vRes.getLocalFile().resolve(vJarUriInRes));
            }
          } else {
            vJars.add(vRes.getLocalFile());
          }
        }
      }
      vClsLoaderMgr.addClassLoader(vClsLoader.getKey(), vClsLoader.getParentKey(), vJars);
    }
  }

  protected Path getFinalFolderPath(IPack pPack) {
    return fRootPacks.resolve(pPack.getIdPack());
  }

  // Attention il faut avoir éventuellement fermé les jarfs...
  protected Path movePackToFinalTargetFolder(Path pTmpPackFolder, Pack pPack) throws IOException {
    Path vFinalTarget = getFinalFolderPath(pPack);
    // An existing final folder has its jar filesystem force-closed and is deleted, so the move
    // does not fail on an occupied target.
    if (Files.exists(vFinalTarget)) {
      SharedFs.forceCloseFs(SharedFs.toJarUri(vFinalTarget.resolve(PackMgr.sPackFileName).toUri()));
      PathUtils.deletePath(vFinalTarget);
    }
    Files.move(pTmpPackFolder, vFinalTarget);
    return vFinalTarget;
  }

  /**
   * Charge le descripteur du package depuis un fichier pSourcePackDesc.
   *
   * @param pPack
   * @param pSourcePackDesc
   * @throws Exception
   */
  protected void loadPackDesc(Pack pPack, Path pSourcePackDesc, boolean pAsSystemPack) throws Exception {
    try {
      PackContentHandler vPackContentHandler = new PackContentHandler(this, pPack);
      // The content handler fills the pack while the pooled reader parses. Any read or parse
      // failure marks the pack malformed and is rethrown.
      XMLReader vXmlReader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true);
      vPackContentHandler.initSaxHandlerForRoot(vXmlReader);
      vXmlReader.parse(new InputSource(Files.newInputStream(pSourcePackDesc)));
    } catch (Exception e) {
      pPack.setErrorIfHigher(IPack.ErrorPack.malformedPack);
      throw e;
    }
  }

  /**
   * Ajoute le package à la liste des packages installés. Retourne le module de même definition qui semble être installé (ou en cour) s'il existe déjà.
   * Attention le même module peut avoir les mêmes définitions, on supprimera les autres après l'installation complète du module. On ne fait cela que maintenant
   * pour pas que ce module soit sélectionnée dans le moteur de choix !
   *
   * @param pPack
   * @return
   */
  protected Pack addPack(Pack pPack) {
    synchronized (fPacks) {
      // The first pack registered under an id stays; a later one with the same id is not stored,
      // and the existing pack is returned.
      Pack vOld = fPacks.get(pPack.getIdPack());
      if (vOld != null)
        return vOld;
      fPacks.put(pPack.getIdPack(), pPack);
      return null;
    }
  }

  protected void deployResFromPack(Pack pPack, @Nullable SharedFs pJarFs) throws IOException {
    // Does nothing unless resources are held in packs; then the pack keeps the given filesystem,
    // each resource is installed from its URL in it (or from the default filesystem when null),
    // and the class loaders are rebuilt.
    if (fHoldResInPacks) {
      pPack.setJarFs(pJarFs);
      for (Map.Entry<IRes, String> vR : pPack.fSourceUrlRes.entrySet()) {
        String vUrl = vR.getValue();
        Path vPath;
        if (pJarFs == null)
          vPath = Paths.get(vUrl);
        else
          vPath = pJarFs.getFs().getPath(vUrl);
        vR.getKey().installRes(vPath);
      }
      installJavaClassLoaders(pPack);
    }
  }

  protected boolean removePack(IPack pPack) {
    synchronized (fPacks) {
      // Returns true only if a pack with that id was actually removed.
      return fPacks.remove(pPack.getIdPack()) != null;
    }
  }

  protected void fireEvent(IPack pPack, IPackListener.EventType pEventType) {
    // Iterates a frozen copy so listeners can register or unregister during dispatch; an exception
    // from one listener is logged and does not stop the others.
    for (IPackListener vPackListener : fListeners.asFrozenList()) {
      try {
        vPackListener.onPackUpdate(pPack, pEventType);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  protected static Path createTempFolder(Path pParent) throws Exception {
    // The "." prefix is what loadInstalledPacks uses to recognise and delete leftover install
    // folders.
    return Files.createTempDirectory(pParent, ".");
  }

}
