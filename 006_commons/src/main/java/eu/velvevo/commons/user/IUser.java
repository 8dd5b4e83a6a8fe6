package eu.velvevo.commons.user;

/**
 * A user, known by its account.
 */
public interface IUser {

  String getAccount();
}
