package eu.velvevo.commons.user;

/**
 * The user on whose behalf the current thread works, or null.
 */
public class ThreadUser {
  protected static final ThreadLocal<IUser> sUser = new ThreadLocal<>();

  public static IUser getUser() {
    return sUser.get();
  }

  /** Sets (or, with null, clears) the current thread's user and returns the previous one. */
  public static IUser setUser(IUser pUser) {
    IUser vPrev = sUser.get();
    if (pUser == null) sUser.remove();
    else sUser.set(pUser);
    return vPrev;
  }
}
