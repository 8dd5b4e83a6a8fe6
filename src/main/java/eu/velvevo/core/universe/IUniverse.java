package eu.velvevo.core.universe;

import java.util.Map;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;

import java.util.Collection;

/**
 * A universe: the services declared under one configuration, and the frames that serve them.
 */
public interface IUniverse {

  String getUniverseCode();

  IService getService(String pCode);

  /** The exec frame declared under this code, or null. */
  IExecFrame getExecFrame(String pCode);

  PermissionMgr getPermissionMgr();

  IUserMgr getUserMgr();

  /** The user of this account, or null. */
  IUser getUser(String pAccount);

  UniverseExtPoints getExtPoints();

  /** Throws ScSecurityError when the current thread's user does not hold the permission. */
  void checkPermission(IPermission pPerm);

  /** Binds the current thread to this universe, until endThreadSession. */
  void startThreadSession();

  void endThreadSession();

  /** The other universes of the same process, by code. */
  Map<String, IUniverse> getSiblingUniverses();

  /** pFn run in a session of this universe, as the user of pAccount (the thread's user when null). */
  Runnable wrapThreadSession(Runnable pFn, String pAccount);

  interface IUniverseInternal extends IUniverse {

    void declareService(String pCode, IService pService);

    void declareExecFrame(IExecFrame pFrame);

    Collection<IService> getServices();

    void addUniverseEventListener(String pCodeEvent, IUnivEventListener pListener);

    void fireUniverseEvent(String pCodeEvent, Object pFrom, Object... pParams);
  }
}
