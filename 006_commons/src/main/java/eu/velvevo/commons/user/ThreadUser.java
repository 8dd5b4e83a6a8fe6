package eu.velvevo.commons.user;

/**
 * The user on whose behalf the current thread works, null when none.
 */
public class ThreadUser {
  protected static final ThreadLocal<IUser> sUser = new ThreadLocal<>();

  public static IUser getUser() {
    return sUser.get();
  }

  public static void setUser(IUser pUser) {
    if (pUser == null) sUser.remove();
    else sUser.set(pUser);
  }
}
