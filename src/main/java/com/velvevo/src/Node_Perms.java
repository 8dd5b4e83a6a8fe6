package com.velvevo.src;

import eu.velvevo.commons.security.Permission;

/**
 * Permissions on the nodes of a source tree.
 */
public class Node_Perms {
  public static final Permission read_node = new Permission("Node.read");
  public static final Permission write_node = new Permission("Node.write");
}
