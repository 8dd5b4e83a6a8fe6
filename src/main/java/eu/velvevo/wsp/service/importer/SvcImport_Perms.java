package eu.velvevo.wsp.service.importer;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.Permission;

/**
 * The permissions of the import service.
 */
public class SvcImport_Perms {
  public static final IPermission Import = new Permission("SvcImport.Import");
}
