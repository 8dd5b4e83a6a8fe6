/*
 * Keeps user accounts in a concurrent map keyed by account name. addUser registers ready-made
 * users with a password and roles. createUser adds bare ones, which updateUser then fills with
 * extended properties. authenticate compares a plain password with the stored one. A user's
 * account, password, roles and super-admin flag are fixed when it is built; only its extended
 * properties change afterwards.
 */
package eu.velvevo.commons.user;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.util.lang.ScException;

/**
 * Users declared in the configuration: <code>&lt;user account password roles superAdmin/&gt;</code>,
 * and those created at run time (sign-in services), kept in memory.
 */
public class UserMgrInConf implements IUserMgr, IUsersUpdater {

  /** A user of the configuration. */
  public static class User implements IUser, IRolesCurrentUser {
    protected final String fAccount;
    protected final String fPassword;
    protected final Set<String> fRoles;
    protected final boolean fSuperAdmin;
    /**
     * Concurrent so that updateUser can change properties while other threads read them.
     * isDisabled is true only when the "disabled" entry is Boolean.TRUE.
     */
    protected final Map<String, Object> fExtProps = new ConcurrentHashMap<>();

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

    public boolean isDisabled() {
      return Boolean.TRUE.equals(fExtProps.get("disabled"));
    }

    public Object getExtendedProperty(String pKey) {
      return fExtProps.get(pKey);
    }

    public Set<String> getUserRoles() {
      return fRoles;
    }

    public Object getAdapted(Class<?> pClass) {
      return pClass.isInstance(this) ? this : null;
    }
  }

  protected final ConcurrentHashMap<String, User> fUsers = new ConcurrentHashMap<>();

  /** Creates a user without password nor roles; the props become its extended properties. */
  public void createUser(String pAccount, Map<String, Object> pUserProps) {
    User vUser = new User(pAccount, null, new HashSet<>(), false);
    // putIfAbsent makes the existence check and the insert one atomic step, so two concurrent
    // creations of the same account cannot both succeed.
    if (fUsers.putIfAbsent(pAccount, vUser) != null) {
      throw new ScException("Account '" + pAccount + "' already exists.");
    }
    // The props are then applied as an update, which follows its rules for null values and for the
    // account key.
    updateUser(pAccount, pUserProps);
  }

  public void updateUser(String pAccount, Map<String, Object> pUserProps) {
    User vUser = fUsers.get(pAccount);
    if (vUser == null) {
      throw new ScException("Unknown account '" + pAccount + "'.");
    }
    for (Map.Entry<String, Object> vProp : pUserProps.entrySet()) {
      // A null value removes the property. The account key is never stored as a property, since
      // the account is fixed in the user.
      if (vProp.getValue() == null) vUser.fExtProps.remove(vProp.getKey());
      else if (!IUser.PROP_account.equals(vProp.getKey())) vUser.fExtProps.put(vProp.getKey(), vProp.getValue());
    }
  }

  public void addUser(User pUser) {
    // Unlike createUser, this replaces any user already stored under the same account.
    fUsers.put(pUser.getAccount(), pUser);
  }

  public IUser getUser(String pAccount) {
    return pAccount == null ? null : fUsers.get(pAccount);
  }

  /** The user when the password is his, else null. */
  public IUser authenticate(String pAccount, String pPassword) {
    User vUser = pAccount == null ? null : fUsers.get(pAccount);
    if (vUser == null || vUser.fPassword == null || pPassword == null) return null;
    // MessageDigest.isEqual takes a time that does not depend on where the bytes first differ. A
    // user with no password never authenticates.
    return MessageDigest.isEqual(vUser.fPassword.getBytes(StandardCharsets.UTF_8), pPassword.getBytes(StandardCharsets.UTF_8)) ? vUser : null;
  }

  public Object getAdapted(Class<?> pClass) {
    return pClass.isInstance(this) ? this : null;
  }
}
