package eu.velvevo.wspfs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.SrcFsTree;

import eu.velvevo.commons.log.LogMgr;
import com.velvevo.src.feature.drf.SrcFeatureDrf;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.extpoints.ExtPoints;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.provider.WspDefEventManager;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wspmeta.WspMeta;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.WspTypeInst;
import eu.velvevo.wsp.repos.wsptype.WspTypeRef;
import eu.velvevo.xml.serializer.xerces.impl.DOMCanonizer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A provider of workspaces in a folder, one sub folder per workspace code:
 * <pre>
 * &lt;code&gt;/.wspmeta   title and type (a workspace is a folder holding this file)
 * &lt;code&gt;/.srcmeta   fields stored beside the contents (ids...)
 * &lt;code&gt;/content/   the content tree
 * &lt;code&gt;/gen/       the generated files
 * </pre>
 */
public class FsWspProvider implements IWspProvider {
  public static final String WSPMETA_FILE = ".wspmeta";
  public static final String SRCMETA_FILE = ".srcmeta";
  public static final String CONTENT_FOLDER = "content";
  public static final String GEN_FOLDER = "gen";
  protected static final Pattern sCodePattern = Pattern.compile("[A-Za-z0-9_-]{1,64}");

  protected final IRepository fRepository;
  protected final Path fRootFolder;
  protected final SrcFsTree fRootTree;
  protected final WspDefEventManager fWspDefEventManager = new WspDefEventManager();
  protected boolean fUserRolesAware;
  protected final Map<String, FsWspDefinition> fWspDefs = new TreeMap<>();
  protected boolean fLoaded;

  public FsWspProvider(IRepository pRepository, Path pRootFolder) {
    fRepository = pRepository;
    fRootFolder = pRootFolder.toAbsolutePath().normalize();
    fRootTree = new SrcFsTree(fRootFolder, null);
  }

  public void setUserRolesAware(boolean pUserRolesAware) {
    fUserRolesAware = pUserRolesAware;
  }

  public IRepository getRepository() {
    return fRepository;
  }

  public ExtPoints getExtPoints() {
    return fRepository.getExtPoints();
  }

  public DOMCanonizer.ECanonizerMode getXmlCanonizerMode() {
    return DOMCanonizer.ECanonizerMode.none;
  }

  public Path getRootFolder() {
    return fRootFolder;
  }

  /** The node of the .wspmeta file of a workspace. */
  public ISrcNode buildWspMetaSrc(FsWspDefinition pWspDef) {
    return fRootTree.getNode("/" + pWspDef.getWspCode() + "/" + WSPMETA_FILE);
  }

  /** The code of the workspace pWspDef is the draft of, null when it is no draft. */
  public String readWspRef(FsWspDefinition pWspDef) {
    try (InputStream vIn = buildWspMetaSrc(pWspDef).newInputStream(false)) {
      return vIn != null ? WspMeta.parseWspMeta(vIn).getWspRef() : null;
    } catch (Exception e) {
      throw new ScException("Reading the .wspmeta of " + pWspDef.getWspCode() + " failed.", e);
    }
  }

  protected Path getWspFolder(String pWspCode) {
    return fRootFolder.resolve(pWspCode);
  }

  /** Builds the definition of an existing workspace folder. */
  protected FsWspDefinition xNewWspDef(String pWspCode) {
    FsWspDefinition vDef = new FsWspDefinition().init(this, pWspCode);
    Path vFolder = getWspFolder(pWspCode);
    // Items are transformed (images resized...) by the transform service of the universe.
    vDef.setSrcRootContent(new SrcFsTree(vFolder.resolve(CONTENT_FOLDER), vFolder.resolve(SRCMETA_FILE))
        .setTransformMgr(eu.velvevo.core.service.transform.SvcTransform.getTransformMgr(getRepository().getUniverse())).getRootNode());
    vDef.setSrcRootGen(new SrcFsTree(vFolder.resolve(GEN_FOLDER), null).getRootNode());
    return vDef;
  }

  protected synchronized void xLoad() {
    if (fLoaded) return;
    fLoaded = true;
    if (!Files.isDirectory(fRootFolder)) return;
    try (Stream<Path> vFolders = Files.list(fRootFolder)) {
      vFolders.filter(vP -> Files.isRegularFile(vP.resolve(WSPMETA_FILE))).forEach(vP -> {
        String vCode = vP.getFileName().toString();
        if (sCodePattern.matcher(vCode).matches()) fWspDefs.put(vCode, xNewWspDef(vCode));
      });
    } catch (Exception e) {
      LogMgr.publishException(e, "Listing workspaces failed in " + fRootFolder);
    }
  }

  @Override
  public synchronized IWspDefinition getWspDefinition(String pWspCode) {
    xLoad();
    return pWspCode != null ? fWspDefs.get(pWspCode) : null;
  }

  @Override
  public synchronized List<IWspDefinition> listWspDefinitions() {
    xLoad();
    return new ArrayList<>(fWspDefs.values());
  }

  /**
   * Creates the folder and the .wspmeta of a workspace. A folder left with its contents by a
   * deletion keeping them is taken up again.
   */
  @Override
  public IWspDefinition createWsp(Map<String, Object> pParams, IWspTypeInst pWspType) throws Exception {
    if (pWspType == null) throw new ScException("A workspace type is needed to create a workspace.");
    // Without a code, an alias names the workspace (the alias is then its code).
    String vCode = pParams != null && pParams.get("code") != null ? pParams.get("code").toString()
        : pParams != null && pParams.get("alias") != null ? pParams.get("alias").toString() : null;
    // A draft (wspRef: the code of the workspace it is the draft of) starts as a copy of its workspace.
    String vWspRef = pParams != null && pParams.get("wspRef") != null ? pParams.get("wspRef").toString() : null;
    FsWspDefinition vDef;
    synchronized (this) {
      xLoad();
      if (vCode == null) {
        do {
          vCode = SrcFsTree.newIdValue();
        } while (Files.exists(getWspFolder(vCode)));
      } else if (!sCodePattern.matcher(vCode).matches()) {
        throw new ScException("Invalid workspace code: " + vCode);
      } else if (fWspDefs.containsKey(vCode)) {
        throw new ScException("Workspace already exists: " + vCode);
      }
      Path vFolder = getWspFolder(vCode);
      Files.createDirectories(vFolder.resolve(CONTENT_FOLDER));
      Files.createDirectories(vFolder.resolve(GEN_FOLDER));
      vDef = xNewWspDef(vCode);
      WspMeta vMeta = new WspMeta();
      vMeta.setTitle(pParams != null && pParams.get("title") != null ? pParams.get("title").toString()
          : vWspRef != null && pParams.get("draftTitle") != null ? pParams.get("draftTitle").toString() : null);
      if (vWspRef != null) {
        if (!fWspDefs.containsKey(vWspRef)) throw new ScException("Unknown workspace: " + vWspRef);
        vMeta.setWspRef(vWspRef);
        SrcFeatureDrf.copyTree(fWspDefs.get(vWspRef).getSrcRootContent(), vDef.getSrcRootContent());
      }
      vMeta.setWspType(new WspTypeInst(pWspType, WspTypeRef.cloneList(pWspType.getOptions())));
      synchronized (vDef) {
        vDef.xWriteWspMeta(vMeta);
      }
      fWspDefs.put(vCode, vDef);
    }
    fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_CREATED, vDef));
    return vDef;
  }

  /** Removes a workspace; its contents and generated files are deleted only when asked. */
  public void deleteWsp(String pWspCode, boolean pDeleteContent, boolean pDeleteGen) throws Exception {
    FsWspDefinition vDef;
    synchronized (this) {
      xLoad();
      vDef = fWspDefs.remove(pWspCode);
      if (vDef == null) throw new ScException("Unknown workspace: " + pWspCode);
      Path vFolder = getWspFolder(pWspCode);
      Files.deleteIfExists(vFolder.resolve(WSPMETA_FILE));
      if (pDeleteContent) {
        fRootTree.getNode("/" + pWspCode + "/" + CONTENT_FOLDER).removeSrc();
        Files.deleteIfExists(vFolder.resolve(SRCMETA_FILE));
      }
      if (pDeleteGen) fRootTree.getNode("/" + pWspCode + "/" + GEN_FOLDER).removeSrc();
      try (Stream<Path> vLeft = Files.list(vFolder)) {
        if (vLeft.findAny().isEmpty()) Files.delete(vFolder);
      }
    }
    fWspDefEventManager.dispatchEvent(new WspDefEvent(WspDefEvent.TYPE_DELETED, vDef));
  }

  @Override
  public void addWspDefListener(IWspDefListener pListener, int pOrder) {
    fWspDefEventManager.addListener(pListener, pOrder);
  }

  @Override
  public void removeWspDefListener(IWspDefListener pListener) {
    fWspDefEventManager.removeListener(pListener);
  }

  @Override
  public <T> T getAdapted(Class<T> pClass) {
    return pClass.isInstance(this) ? pClass.cast(this) : null;
  }
}
