package eu.velvevo.core.dialog;

import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

/**
 * A stand-alone dialog that no request made: the parent of the dialogs a job (a generation...)
 * opens on services. It holds its universe and the object that acts (pSource); executing it does
 * nothing.
 */
public class DialogFake implements IDialog {
  protected final IUniverse fUniverse;
  protected final Object fSource;
  protected String fCdAction;
  protected String fParam;

  protected DialogFake(IUniverse pUniverse, Object pSource) {
    fUniverse = pUniverse;
    fSource = pSource;
  }

  public static DialogFake newDialog(IUniverse pUniverse, Object pSource) {
    return new DialogFake(pUniverse, pSource);
  }

  public Object getSource() {
    return fSource;
  }

  public IUniverse getUniverse() {
    return fUniverse;
  }

  public String getCdAction() {
    return fCdAction;
  }

  public void setCdAction(String pCdAction) {
    fCdAction = pCdAction;
  }

  public String getParam() {
    return fParam;
  }

  public void setParam(String pParam) {
    fParam = pParam;
  }

  public IDialog executeDialog() {
    return this;
  }

  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return null;
  }

  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return null;
  }

  public boolean isSafeCdAction(String pCdAction) {
    return true;
  }
}
