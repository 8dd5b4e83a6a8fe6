package eu.velvevo.core.user;

import eu.velvevo.commons.user.IUser;

/**
 * The users known by a universe.
 */
public interface IUserMgr {

  /** A manager that knows no user. */
  IUserMgr NONE = pAccount -> null;

  /** The user of an account, null when unknown. */
  IUser getUser(String pAccount);
}
