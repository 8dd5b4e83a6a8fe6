package eu.velvevo.commons.user;

/**
 * The store of user accounts.
 */
public interface IUserMgr {
  /** The user of this account, or null. */
  IUser getUser(String pAccount);

  /** This manager seen as another interface (IUsersUpdater…), or null. */
  Object getAdapted(Class<?> pClass);
}
