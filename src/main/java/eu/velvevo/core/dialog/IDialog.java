package eu.velvevo.core.dialog;

import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

/**
 * A request to a service: a cdAction and its parameters.
 */
public interface IDialog {

  IUniverse getUniverse();

  String getCdAction();

  void setCdAction(String pCdAction);

  String getParam();

  void setParam(String pParam);

  IDialog executeDialog() throws Exception;

  Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame);

  Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame);

  boolean isSafeCdAction(String pCdAction);

  /** The context the dialog runs in; for a request, the universe of its service and the request's user. */
  default IContext getContext() {
    return null;
  }

  default void setContext(IContext pContext) {
  }

  /** The user the dialog runs for: the context's, else the thread's. */
  default eu.velvevo.commons.user.IUser getContextUser() {
    IContext vContext = getContext();
    return vContext instanceof Context ? ((Context) vContext).getContextUser() : eu.velvevo.commons.user.ThreadUser.getUser();
  }
}
