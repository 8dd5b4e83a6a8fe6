package eu.velvevo.core.universe;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.user.IUserMgr;

import java.util.Collection;

/**
 * A universe: the services declared under one configuration, and the frames that serve them.
 */
public interface IUniverse {

  String getUniverseCode();

  IService getService(String pCode);

  PermissionMgr getPermissionMgr();

  /** The users known by the universe: those of its first service that is a user manager. */
  IUserMgr getUserMgr();

  /** Throws ScSecurityError when the current thread's user does not hold the permission. */
  void checkPermission(IPermission pPerm);

  /** Binds the current thread to this universe, until endThreadSession. */
  void startThreadSession();

  void endThreadSession();

  interface IUniverseInternal extends IUniverse {

    void declareService(String pCode, IService pService);

    Collection<IService> getServices();

    void addUniverseEventListener(String pCodeEvent, IUnivEventListener pListener);

    void fireUniverseEvent(String pCodeEvent, Object pFrom, Object... pParams);
  }
}
