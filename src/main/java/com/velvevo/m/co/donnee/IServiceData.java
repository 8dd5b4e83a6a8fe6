package com.velvevo.m.co.donnee;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;

/**
 * A value of a service's configuration, read for a dialog.
 */
public interface IServiceData {

  IServiceData NULL = (pDialog, pService, pDefault) -> pDefault;

  String getString(IDialog pDialog, IService pService, String pDefault);

  /** A constant value. */
  static IServiceData of(String pValue) {
    return pValue == null ? NULL : (pDialog, pService, pDefault) -> pValue;
  }
}
