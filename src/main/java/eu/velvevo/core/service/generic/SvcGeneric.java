/*
 * A service made of attributes stored by code in insertion order, plus a configured dialog result
 * used as the sender unless the exec frame declares one. Its dialog accepts only Get, which is
 * also the default, and returns the dialog itself so the sender can reach the service.
 */
package eu.velvevo.core.service.generic;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.dialog.SafeCdAction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A service made of configured attributes, answered by the dialog result (a sender) that its
 * configuration names.
 */
public class SvcGeneric extends SvcBase {
  protected Object fDialogResult;
  protected final Map<String, IServiceData> fAttributes = new LinkedHashMap<>();

  public void setDialogResult(Object pDialogResult) {
    fDialogResult = pDialogResult;
  }

  public Object getDialogResult() {
    return fDialogResult;
  }

  public void addSvcAttribute(String pCode, IServiceData pData) {
    fAttributes.put(pCode, pData);
  }

  public IServiceData getSvcAttribute(String pCode) {
    // A code that was never added gives IServiceData.NULL, not null.
    return fAttributes.getOrDefault(pCode, IServiceData.NULL);
  }

  public Map<String, IServiceData> getSvcAttributes() {
    // The live map is returned, so changes made through it change the service.
    return fAttributes;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcGenericDialog(this);
  }

  /** The dialog of a generic service: its only cdAction, Get, hands the service to the sender. */
  public static class SvcGenericDialog extends SvcDialogBase {
    /**
     * Marked SafeCdAction, so isSafeCdAction("Get") answers true for this dialog.
     */
    @SafeCdAction
    public static final String CDACTION_Get = "Get";

    public SvcGenericDialog(SvcGeneric pService) {
      super(pService);
    }

    @Override
    public String getDefaultCdAction() {
      return CDACTION_Get;
    }

    @Override
    public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
      return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : ((SvcGeneric) fService).getDialogResult();
    }

    @Override
    protected IDialog xExecuteDialog() throws Exception {
      if (CDACTION_Get.equals(fCdAction)) return this;
      // Any other cdAction throws UnknownCdActionException.
      return super.xExecuteDialog();
    }
  }
}
