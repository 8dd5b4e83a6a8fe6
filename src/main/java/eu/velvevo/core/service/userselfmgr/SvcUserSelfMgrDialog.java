package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.HashMap;
import java.util.Map;

/**
 * The dialog of a user self-management service: the user properties that the steps gather, the
 * user they end on, and the result that stopped them.
 */
public abstract class SvcUserSelfMgrDialog extends SvcDialogBase {

  protected final Map<String, Object> fUserProps = new HashMap<>();

  protected IUser fProcessedUser;

  protected Object fMainResult;

  public SvcUserSelfMgrDialog(SvcUserSelfMgr pService) {
    super(pService);
  }

  @Override
  public SvcUserSelfMgr getService() {
    return (SvcUserSelfMgr) fService;
  }

  public Map<String, Object> getUserProps() {
    return fUserProps;
  }

  public IUser getProcessedUser() {
    return fProcessedUser;
  }

  public void setProcessedUser(IUser pUser) {
    fProcessedUser = pUser;
  }

  /** Why the steps stopped (a code or an enum), or null. */
  public Object getMainResult() {
    return fMainResult;
  }

  public void setMainResult(Object pMainResult) {
    fMainResult = pMainResult;
  }
}
