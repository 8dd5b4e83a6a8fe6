package eu.velvevo.commons.security;

/**
 * A named permission, registered in the permission manager when it is created.
 */
public class Permission implements IPermission {
  protected final String fName;

  public Permission(String pName) {
    fName = pName;
    PermissionMgr.register(this);
  }

  public String getName() {
    return fName;
  }

  @Override
  public String toString() {
    return fName;
  }
}
