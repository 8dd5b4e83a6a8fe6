package eu.velvevo.commons.user;

/**
 * A user account.
 */
public interface IUser {
  /** Key of the account in property maps (websocket session properties, user props of the sign-in steps). */
  String PROP_account = "account";

  String getAccount();

  boolean isSuperAdmin();

  /** A disabled account may not sign in. */
  boolean isDisabled();

  /** A property of the account beyond the standard ones (authMethod, email…), or null. */
  Object getExtendedProperty(String pKey);

  /** This user seen as another interface (IRolesCurrentUser…), or null. */
  Object getAdapted(Class<?> pClass);
}
