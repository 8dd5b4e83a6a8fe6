package eu.velvevo.wsp.res;

import eu.velvevo.commons.initapp.ScVersion;

/**
 * The manager of the installed resources and of the class loaders built on them.
 */
public interface IResMgr {

  /** During the init phase the packs already installed are loaded again. */
  void setInitPhase(boolean pInitPhase);

  void dispatchStartInstallSession();

  void dispatchEndInstallSession();

  IClassLoaderMgr getClassLoaderMgr();

  /** Registers an installed resource. */
  void registerRes(IRes pRes);

  /** The installed resource of this key (and language when not null) of the highest version within the bounds. */
  IRes searchLocalRes(String pKey, String pLang, ScVersion pMaxVersion, ScVersion pMinVersion);
}
