package eu.velvevo.commons.user;

/**
 * A user the program works as by itself (migrations...): known by no user manager, and super
 * admin.
 */
public class UserSystem implements IUser {
  protected final String fAccount;

  public UserSystem(String pAccount) {
    fAccount = pAccount;
  }

  @Override
  public String getAccount() {
    return fAccount;
  }

  @Override
  public boolean isSuperAdmin() {
    return true;
  }

  @Override
  public boolean isDisabled() {
    return false;
  }

  @Override
  public Object getExtendedProperty(String pKey) {
    return null;
  }

  @Override
  public Object getAdapted(Class<?> pClass) {
    return pClass.isInstance(this) ? this : null;
  }
}
