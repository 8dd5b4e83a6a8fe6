package eu.velvevo.commons.user;

import java.util.Map;

/**
 * Creates and updates accounts (obtained by <code>IUserMgr.getAdapted(IUsersUpdater.class)</code>).
 */
public interface IUsersUpdater {

  /** Creates the account with these properties. */
  void createUser(String pAccount, Map<String, Object> pUserProps);

  /** Replaces the given properties of the account. */
  void updateUser(String pAccount, Map<String, Object> pUserProps);
}
