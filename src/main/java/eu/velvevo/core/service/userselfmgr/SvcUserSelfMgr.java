package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.core.service.SvcBase;

/**
 * A service whose dialogs let users manage their own account (sign in, be created…) through the
 * steps of its configuration, run in order on the dialog.
 */
public abstract class SvcUserSelfMgr extends SvcBase {

  /** The root of the configured steps. */
  protected final USMStepParent fRootStep = new USMStepParent();

  public USMStepParent getRootStep() {
    return fRootStep;
  }

  /** The accounts: those of the universe. */
  public IUserMgr getUserMgr() {
    return getUniverse().getUserMgr();
  }

  /** Runs the configured steps; true when all passed. */
  public boolean execSteps(SvcUserSelfMgrDialog pDialog) {
    return fRootStep.execUserSelfMgrStep(pDialog);
  }
}
