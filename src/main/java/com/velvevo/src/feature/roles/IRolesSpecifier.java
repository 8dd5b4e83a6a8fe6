package com.velvevo.src.feature.roles;

/**
 * The roles specified on a node for accounts: allowed roles (given on the node and its
 * descendants) and denied roles (taken back).
 */
public interface IRolesSpecifier {

  /** The accounts with roles specified on the node. */
  Iterable<String> getDeclaredUsers();

  String[] getAllowedRoles(String pAccount);

  String[] getDeniedRoles(String pAccount);

  /** Sets the roles of an account; null or empty arrays remove them. */
  void setSpecifiedRoles(String pAccount, String[] pAllowedRoles, String[] pDeniedRoles) throws Exception;
}
