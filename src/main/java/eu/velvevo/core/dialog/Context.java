package eu.velvevo.core.dialog;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.universe.IUniverse;

/**
 * The context of a dialog: its universe and the user it runs for.
 */
public class Context implements IContext {
  protected IUniverse fUniverse;
  protected IUser fContextUser;

  @Override
  public IUniverse getUniverse() {
    return fUniverse;
  }

  public void setUniverse(IUniverse pUniverse) {
    fUniverse = pUniverse;
  }

  public IUser getContextUser() {
    return fContextUser;
  }

  public void setContextUser(IUser pUser) {
    fContextUser = pUser;
  }
}
