package eu.velvevo.commons.user;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import eu.velvevo.commons.security.IRolesCurrentUser;

/**
 * Users declared in the configuration: <code>&lt;user account password roles superAdmin/&gt;</code>.
 */
public class UserMgrInConf implements IUserMgr {

  /** A user of the configuration. */
  public static class User implements IUser, IRolesCurrentUser {
    protected final String fAccount;
    protected final String fPassword;
    protected final Set<String> fRoles;
    protected final boolean fSuperAdmin;

    public User(String pAccount, String pPassword, Set<String> pRoles, boolean pSuperAdmin) {
      fAccount = pAccount;
      fPassword = pPassword;
      fRoles = pRoles;
      fSuperAdmin = pSuperAdmin;
    }

    public String getAccount() {
      return fAccount;
    }

    public boolean isSuperAdmin() {
      return fSuperAdmin;
    }

    public Set<String> getUserRoles() {
      return fRoles;
    }

    public Object getAdapted(Class<?> pClass) {
      return pClass.isInstance(this) ? this : null;
    }
  }

  protected final ConcurrentHashMap<String, User> fUsers = new ConcurrentHashMap<>();

  public void addUser(User pUser) {
    fUsers.put(pUser.getAccount(), pUser);
  }

  public IUser getUser(String pAccount) {
    return pAccount == null ? null : fUsers.get(pAccount);
  }

  /** The user when the password is his, else null. */
  public IUser authenticate(String pAccount, String pPassword) {
    User vUser = pAccount == null ? null : fUsers.get(pAccount);
    if (vUser == null || vUser.fPassword == null || pPassword == null) return null;
    return MessageDigest.isEqual(vUser.fPassword.getBytes(StandardCharsets.UTF_8), pPassword.getBytes(StandardCharsets.UTF_8)) ? vUser : null;
  }

  public Object getAdapted(Class<?> pClass) {
    return pClass.isInstance(this) ? this : null;
  }
}
