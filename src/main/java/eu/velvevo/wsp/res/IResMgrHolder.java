package eu.velvevo.wsp.res;

/**
 * An object that works with a resource manager.
 */
public interface IResMgrHolder {

  IResMgr getResMgr();
}
