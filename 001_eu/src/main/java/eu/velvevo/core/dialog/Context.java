package eu.velvevo.core.dialog;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

/**
 * The context a dialog or a job runs in: its universe, the user it acts for and the exec frame
 * that called it.
 */
public class Context implements IContext {

  protected IUniverse fUniverse;

  protected IUser fContextUser;

  protected IExecFrame fContextExecFrame;

  public IUniverse getUniverse() {
    return fUniverse;
  }

  public void setUniverse(IUniverse pUniverse) {
    fUniverse = pUniverse;
  }

  public IUser getContextUser() {
    return fContextUser;
  }

  public void setContextUser(IUser pContextUser) {
    fContextUser = pContextUser;
  }

  public IExecFrame getContextExecFrame() {
    return fContextExecFrame;
  }

  public void setContextExecFrame(IExecFrame pContextExecFrame) {
    fContextExecFrame = pContextExecFrame;
  }
}
