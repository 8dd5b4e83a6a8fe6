package eu.velvevo.core.service;

import eu.velvevo.core.dialog.IDialog;

/**
 * The dialog of a service.
 */
public interface ISvcDialog extends IDialog {
  IService getService();
}
