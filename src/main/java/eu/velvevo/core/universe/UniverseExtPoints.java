package eu.velvevo.core.universe;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.core.extpoints.ExtPoints;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extension points of a universe: its named lists (the root of the other ext points) and the
 * permissions granted to each role (<code>&lt;role code perms="p1 p2…"/&gt;</code> in the configuration).
 */
public class UniverseExtPoints extends ExtPoints {
  protected final ConcurrentHashMap<String, Set<String>> fRolePerms = new ConcurrentHashMap<>();

  public UniverseExtPoints() {
    super(null);
  }

  public void grantPermissions(String pRole, Collection<String> pPermNames) {
    fRolePerms.computeIfAbsent(pRole, k -> ConcurrentHashMap.newKeySet()).addAll(pPermNames);
  }

  /** True when one of the roles grants the permission. */
  public boolean hasPermission(IPermission pPerm, RolesSet pRoles) {
    if (pPerm == null || pRoles == null) return false;
    for (String vRole : pRoles) {
      Set<String> vPerms = fRolePerms.get(vRole);
      if (vPerms != null && vPerms.contains(pPerm.getName())) return true;
    }
    return false;
  }

  public void checkPermission(IPermission pPerm, RolesSet pRoles) {
    if (!hasPermission(pPerm, pRoles)) throw new ScSecurityError("Permission denied: " + pPerm);
  }
}
