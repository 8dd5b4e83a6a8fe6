package eu.velvevo.core.service;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the services' dialogs: a cdAction with its parameters, executed by xExecuteDialog.
 */
public abstract class SvcDialogBase implements ISvcDialog {

  /** The params reader that reads only cdaction and param. */
  public static final ReaderParamsBase DEFAULT_READER = new ReaderParamsBase() {};

  protected IService fService;
  protected String fCdAction;
  protected String fParam;
  protected eu.velvevo.core.dialog.IContext fContext;

  @Override
  public eu.velvevo.core.dialog.IContext getContext() {
    return fContext;
  }

  @Override
  public void setContext(eu.velvevo.core.dialog.IContext pContext) {
    fContext = pContext;
  }

  public SvcDialogBase(IService pService) {
    fService = pService;
  }

  public IService getService() {
    return fService;
  }

  public IUniverse getUniverse() {
    return fService.getUniverse();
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

  public String getDefaultCdAction() {
    return null;
  }

  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : DEFAULT_READER;
  }

  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame;
  }

  /** Runs the cdAction, the default one when none is given. */
  public IDialog executeDialog() throws Exception {
    if (fCdAction == null || fCdAction.isEmpty()) fCdAction = getDefaultCdAction();
    return xExecuteDialog();
  }

  /** Subclasses handle their cdActions and call this for the others, which are unknown. */
  protected IDialog xExecuteDialog() throws Exception {
    throw new UnknownCdActionException(fCdAction);
  }

  /** True when a constant of the dialog's class holding this cdAction is marked SafeCdAction. */
  public boolean isSafeCdAction(String pCdAction) {
    for (Class<?> vClass = getClass(); vClass != null; vClass = vClass.getSuperclass()) {
      for (Field vField : vClass.getDeclaredFields()) {
        if (Modifier.isStatic(vField.getModifiers()) && vField.isAnnotationPresent(SafeCdAction.class)) {
          try {
            vField.setAccessible(true);
            if (vField.get(null).equals(pCdAction)) return true;
          } catch (IllegalAccessException e) {
            // not readable: not safe
          }
        }
      }
    }
    return false;
  }

  /** Thrown for a cdAction that the dialog does not know. */
  public static class UnknownCdActionException extends ScException {
    public UnknownCdActionException(String pCdAction) {
      super("Unknown cdAction: " + pCdAction);
    }
  }
}
