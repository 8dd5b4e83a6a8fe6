/*
 * Fills an import dialog from HTTP request parameters, then hands it the request body as the
 * archive stream. Each optional parameter is applied only when present, so a missing one leaves
 * the dialog's value unchanged.
 */
package eu.velvevo.wsp.service.importer;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SvcImportReader extends ReaderParamsBase {

  /**
   * Holds no state, so one instance is shared by every import dialog.
   */
  static public final SvcImportReader SINGLETON = new SvcImportReader();

  public static final String PARAM_WSPTARGET = "wspTarget";
  public static final String PARAM_REFURITARGET = "refUriTarget";
  public static final String PARAM_REPLACEIFEXIST = "replaceIfExist";
  public static final String PARAM_importBehaviors = "importBehaviors";


  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcImportDialog vDialog = (SvcImportDialog) pDialog;
    String vRefUriTarget = pRequest.getParameter(PARAM_REFURITARGET);
    if (vRefUriTarget != null) {
      vDialog.setParamRefUriTarget(vRefUriTarget);
    }
    String vWspTarget = pRequest.getParameter(PARAM_WSPTARGET);
    if (vWspTarget != null) {
      vDialog.setParamWspTarget(vWspTarget);
    }
    String vReplaceIfExist = pRequest.getParameter(PARAM_REPLACEIFEXIST);
    if (vReplaceIfExist != null) {
      // Any value other than exactly "true" selects ifAbsent_relative. Either way the behavior is
      // added for root "", which applies to the whole archive.
      vDialog.setParamReplaceTarget(vReplaceIfExist.equals("true"));
    }

    String vImportBehaviors = pRequest.getParameter(PARAM_importBehaviors);
    if (vImportBehaviors != null){
      @SuppressWarnings("unchecked")
      Map<String,String> vBehaviors = (Map<String,String>)CdmObjectBuilder.parseCdmOrJson(vImportBehaviors);
      for (Map.Entry<String, String> vEntry : vBehaviors.entrySet()){
        vDialog.setParamImportBehavior(vEntry.getKey(), SvcImportDialog.EImportBehavior.valueOf(vEntry.getValue()));
      }
    }

    // Set last, after all parameters have been read; the body is the archive that the dialog
    // imports.
    vDialog.setParamStream(pRequest.getInputStream());
  }



}
