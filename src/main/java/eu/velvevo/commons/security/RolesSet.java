/*
 * Copies a user's role codes into a mutable set.
 */
package eu.velvevo.commons.security;

import java.util.Collection;
import java.util.HashSet;

/**
 * A set of role codes.
 */
public class RolesSet extends HashSet<String> {

  public RolesSet() {
  }

  public RolesSet(Collection<String> pRoles) {
    super(pRoles);
  }

  public static RolesSet getRoles(IRolesCurrentUser pUser) {
    // A null user or a null role set gives an empty set, never null.
    return pUser == null || pUser.getUserRoles() == null ? new RolesSet() : new RolesSet(pUser.getUserRoles());
  }
}
