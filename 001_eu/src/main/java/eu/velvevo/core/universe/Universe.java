package eu.velvevo.core.universe;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.user.IUserMgr;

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
  protected static final ThreadLocal<IUniverse> sCurrent = new ThreadLocal<>();

  protected final String fCode;
  protected final Map<String, IService> fServices = Collections.synchronizedMap(new LinkedHashMap<>());
  protected final PermissionMgr fPermissionMgr = new PermissionMgr();
  protected final Map<String, List<IUnivEventListener>> fListeners = new ConcurrentHashMap<>();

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
    if (fServices.putIfAbsent(pCode, pService) != null) throw new ScException("Service '" + pCode + "' already declared.");
  }

  public Collection<IService> getServices() {
    synchronized (fServices) {
      return new ArrayList<>(fServices.values());
    }
  }

  public PermissionMgr getPermissionMgr() {
    return fPermissionMgr;
  }

  public IUserMgr getUserMgr() {
    for (IService vSvc : getServices()) {
      if (vSvc instanceof IUserMgr) return (IUserMgr) vSvc;
    }
    return IUserMgr.NONE;
  }

  /** No user signs in on this server yet: a permission check always refuses. */
  public void checkPermission(IPermission pPerm) {
    throw new ScSecurityError("Permission denied: " + pPerm);
  }

  public void startThreadSession() {
    sCurrent.set(this);
  }

  public void endThreadSession() {
    sCurrent.remove();
  }

  public void addUniverseEventListener(String pCodeEvent, IUnivEventListener pListener) {
    fListeners.computeIfAbsent(pCodeEvent, k -> new CopyOnWriteArrayList<>()).add(pListener);
  }

  public void fireUniverseEvent(String pCodeEvent, Object pFrom, Object... pParams) {
    for (IUnivEventListener vListener : fListeners.getOrDefault(pCodeEvent, List.of())) {
      vListener.onUniverseEvent(pCodeEvent, pFrom, this, pParams);
    }
  }
}
