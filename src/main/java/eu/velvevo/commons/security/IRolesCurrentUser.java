package eu.velvevo.commons.security;

import java.util.Set;

/**
 * The roles held by a user, obtained by <code>IUser.getAdapted(IRolesCurrentUser.class)</code>.
 */
public interface IRolesCurrentUser {
  Set<String> getUserRoles();
}
