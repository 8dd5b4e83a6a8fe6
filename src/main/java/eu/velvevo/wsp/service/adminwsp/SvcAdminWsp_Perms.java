package eu.velvevo.wsp.service.adminwsp;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.Permission;

/**
 * The permissions of the workspace administration service.
 */
public class SvcAdminWsp_Perms {
  public static final IPermission ReadWspStatus = new Permission("SvcAdminWsp.ReadWspStatus");
}
