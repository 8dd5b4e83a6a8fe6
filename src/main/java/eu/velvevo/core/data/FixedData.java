/*
 * Gives every dialog and service the same value from setFixedValue, or the caller's default while
 * none is set.
 */
package eu.velvevo.core.data;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;

/**
 * A configuration value fixed once for all dialogs.
 */
public class FixedData implements IServiceData {
  protected String fValue;

  public void setFixedValue(String pValue) {
    fValue = pValue;
  }

  @Override
  public String getString(IDialog pDialog, IService pService, String pDefault) {
    return fValue != null ? fValue : pDefault;
  }
}
