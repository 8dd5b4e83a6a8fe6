/*
 * Holds permissions by name in one map shared by all threads.
 */
package eu.velvevo.commons.security;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The permissions known by name.
 */
public class PermissionMgr {
  protected static final ConcurrentHashMap<String, IPermission> sPerms = new ConcurrentHashMap<>();

  public static void register(IPermission pPerm) {
    // On a duplicate name the first permission registered stays and later ones are ignored.
    sPerms.putIfAbsent(pPerm.getName(), pPerm);
  }

  public IPermission getIfExist(String pName) {
    // A null name gives null.
    return pName == null ? null : sPerms.get(pName);
  }
}
