package eu.velvevo.core.dialog;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Fills a dialog from a request. The frame has set the cdAction and param already; subclasses read
 * their own parameters.
 */
public abstract class ReaderParamsBase {

  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
  }

  /** Fills a dialog from a map of parameters, as from a request. */
  public void initDialogFromMap(IDialog pDialog, Map<String, ?> pParams) throws Exception {
    Object vCdAction = pParams.get("cdaction");
    if (vCdAction != null) pDialog.setCdAction(vCdAction.toString());
    Object vParam = pParams.get("param");
    if (vParam != null) pDialog.setParam(vParam.toString());
  }
}
