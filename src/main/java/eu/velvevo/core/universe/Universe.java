/*
 * Holds one universe's registries: services in declaration order, exec frames keyed by their own
 * code, listeners per event code and sibling universes, plus its own permission, user and
 * extension-point managers. A static thread-local binds a thread to a universe: startThreadSession
 * sets it, endThreadSession clears it, and wrapThreadSession saves and restores both it and the
 * thread user around a task. checkPermission reads the thread user, not the bound universe, and
 * asks the extension points whether that user's roles grant the permission.
 */
package eu.velvevo.core.universe;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserMgrInConf;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.IService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The universe of the running server.
 */
public class Universe implements IUniverse.IUniverseInternal {
  /**
   * Static, so every Universe instance shares it and a thread is bound to at most one universe at
   * a time.
   */
  protected static final ThreadLocal<IUniverse> sCurrent = new ThreadLocal<>();

  protected final String fCode;
  /**
   * The synchronized LinkedHashMap keeps declaration order; getServices locks on it while copying,
   * since iterating a synchronized map needs that lock.
   */
  protected final Map<String, IService> fServices = Collections.synchronizedMap(new LinkedHashMap<>());
  protected final Map<String, eu.velvevo.core.execframe.IExecFrame> fExecFrames = new ConcurrentHashMap<>();
  protected final PermissionMgr fPermissionMgr = new PermissionMgr();
  protected final Map<String, List<IUnivEventListener>> fListeners = new ConcurrentHashMap<>();
  protected final UserMgrInConf fUserMgr = new UserMgrInConf();
  protected final UniverseExtPoints fExtPoints = new UniverseExtPoints();
  protected final Map<String, IUniverse> fSiblingUniverses = new ConcurrentHashMap<>();

  public Universe(String pCode) {
    fCode = pCode;
  }

  /** The universe bound to the current thread, or null. */
  public static IUniverse getCurrent() {
    return sCurrent.get();
  }

  public String getUniverseCode() {
    return fCode;
  }

  public IService getService(String pCode) {
    return pCode == null ? null : fServices.get(pCode);
  }

  public void declareService(String pCode, IService pService) {
    if (pCode == null || pCode.isEmpty()) throw new ScException("A service needs a code.");
    // putIfAbsent makes the check and the insert one atomic step, so on a duplicate code the first
    // service stays and the call throws.
    if (fServices.putIfAbsent(pCode, pService) != null) throw new ScException("Service '" + pCode + "' already declared.");
  }

  public eu.velvevo.core.execframe.IExecFrame getExecFrame(String pCode) {
    return pCode == null ? null : fExecFrames.get(pCode);
  }

  public void declareExecFrame(eu.velvevo.core.execframe.IExecFrame pFrame) {
    // A second frame with the same code throws and leaves the first one in place.
    if (fExecFrames.putIfAbsent(pFrame.getCode(), pFrame) != null) throw new ScException("Exec frame '" + pFrame.getCode() + "' already declared.");
  }

  public Collection<IService> getServices() {
    synchronized (fServices) {
      // The copy lets callers iterate without holding the lock, and later declarations do not
      // change it.
      return new ArrayList<>(fServices.values());
    }
  }

  public PermissionMgr getPermissionMgr() {
    return fPermissionMgr;
  }

  public UserMgrInConf getUserMgr() {
    return fUserMgr;
  }

  public IUser getUser(String pAccount) {
    return fUserMgr.getUser(pAccount);
  }

  public UniverseExtPoints getExtPoints() {
    return fExtPoints;
  }

  /**
   * Passes for a super-admin thread user, or when the thread user's roles grant the permission;
   * refuses otherwise, and always when no user signed in on the current thread (plain HTTP).
   */
  public void checkPermission(IPermission pPerm) {
    IUser vUser = ThreadUser.getUser();
    // A super-admin passes without its roles being read; any other user needs a role that grants
    // the permission by name.
    if (vUser != null && (vUser.isSuperAdmin()
        || fExtPoints.hasPermission(pPerm, RolesSet.getRoles((IRolesCurrentUser) vUser.getAdapted(IRolesCurrentUser.class))))) {
      return;
    }
    throw new ScSecurityError("Permission denied: " + pPerm);
  }

  public void startThreadSession() {
    sCurrent.set(this);
  }

  public void endThreadSession() {
    sCurrent.remove();
  }

  public Map<String, IUniverse> getSiblingUniverses() {
    return fSiblingUniverses;
  }

  public Runnable wrapThreadSession(Runnable pFn, String pAccount) {
    return () -> {
      IUniverse vPrevUniverse = sCurrent.get();
      // With a null pAccount the thread user is left untouched; otherwise the value setUser
      // returns is kept and put back in finally.
      IUser vPrevUser = pAccount != null ? ThreadUser.setUser(getUser(pAccount)) : null;
      startThreadSession();
      try {
        pFn.run();
      } finally {
        // Restoring the earlier universe lets a wrapped task run inside another session on the
        // same thread and hand it back afterwards; when there was none, the binding is removed.
        if (vPrevUniverse != null) sCurrent.set(vPrevUniverse);
        else endThreadSession();
        if (pAccount != null) ThreadUser.setUser(vPrevUser);
      }
    };
  }

  public void addUniverseEventListener(String pCodeEvent, IUnivEventListener pListener) {
    // computeIfAbsent creates one list per code atomically; copy-on-write lets a fire iterate
    // while listeners are added, and a listener added during a fire is not called by that fire.
    fListeners.computeIfAbsent(pCodeEvent, k -> new CopyOnWriteArrayList<>()).add(pListener);
  }

  public void fireUniverseEvent(String pCodeEvent, Object pFrom, Object... pParams) {
    // An event code with no listeners iterates an empty list, so nothing happens.
    for (IUnivEventListener vListener : fListeners.getOrDefault(pCodeEvent, List.of())) {
      // A failing listener is logged and does not keep the event from the others.
      try {
        vListener.onUniverseEvent(pCodeEvent, pFrom, this, pParams);
      } catch (Exception e) {
        LogMgr.publishException(e, "Universe event '" + pCodeEvent + "' failed in universe '" + fCode + "'.");
      }
    }
  }
}
