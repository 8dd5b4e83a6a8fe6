package eu.velvevo.wsp.service.wspworking;

import eu.velvevo.commons.security.Permission;

/**
 * Permissions of the workspace working service.
 */
public class SvcWspWorking_Perms {
  /** See the clients connected on a node. */
  public static final Permission list_clients = new Permission("SvcWspWorking.listClients");
}
