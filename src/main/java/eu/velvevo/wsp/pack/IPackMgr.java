package eu.velvevo.wsp.pack;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.wsp.res.IRes;
import eu.velvevo.wsp.res.IResMgr;

import java.io.InputStream;
import java.util.List;

/**
 * The manager of the installed packs: installs and uninstalls them, and finds in them the
 * resources, workspace types and options.
 */
public interface IPackMgr {

  IPack getPack(String pIdPack) throws Exception;

  /** Installs a pack from its archive; with pAsynch the pack is returned still pending. */
  IPack installPack(InputStream pJarStream, boolean pAsynch) throws Exception;

  void uninstallPack(IPack pPack);

  List<IPack> listAllPacks(List<IPack> pList) throws Exception;

  IRes findRes(String pKeyRes, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion);

  IWspTypeDef findWspTypeDef(String pKey, String pPreferedLang, ScVersion pMaxVersion, ScVersion pMinVersion, boolean pSearchInPackInError);

  List<IWspOptionDef> findWspOptionDefForParent(String pParentKey, String pParentLang, ScVersion pParentVersion);

  List<IWspTypeDef> findLatestWspTypeDef(boolean pIncludeOptions);

  void addPackListener(IPackListener pListener);

  void removePackListener(IPackListener pListener);

  void setResMgr(IResMgr pResMgr);

  void setExecutor(IExecutor pExecutor);

  IResMgr getResMgr();

  void initPackMgr() throws Exception;

  void closePackMgr();
}
