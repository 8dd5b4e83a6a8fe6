package eu.velvevo.wsp.lifecycle;

import eu.velvevo.core.dialog.IDialog;

/**
 * An action run on a lifecycle transition of an item; false when it failed.
 */
public interface ILcAction {
  boolean execAction(IDialog pDialog) throws Exception;
}
