/*
 * Export service under the code "export": it builds SvcExportDialog instances, links to the
 * "remoteContent" service during init so content can be sent, and holds an optional override of
 * the dialog's target parameters.
 */
package eu.velvevo.wsp.service.export;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent;
import eu.velvevo.core.service.remotecontent.SendRequest;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.Map;

public class SvcExport extends SvcWspBase
{
  public static final String SVC_CODE = "export";
  public static String sCodeModuleExport = "export";
  
  protected IServiceData fCodeModuleExport = IServiceData.NULL;
  protected SendRequest fSendContent;
  protected Map<String, Object> fParamTargetOverride = null;

  public SendRequest getSendContent()
  {
    return fSendContent;
  }
  
  @Override
  public ISvcDialog newDialog()
  {
    return new SvcExportDialog(this);
  }

  @Override
  public void initAndLinkSvcs() throws Exception
  {
    super.initAndLinkSvcs();
    
    // référence vers le service remoteContent
    IService vSvc;
    vSvc = getUniverse().getService("remoteContent");
    // When that service is missing or of another type, fSendContent and getSendContent stay null.
    if (vSvc instanceof ISvcRemoteContent)
    {
      fSendContent = new SendRequest((ISvcRemoteContent) vSvc);
    }
  }

  /**
   * Returns the static module code whatever the dialog.
   */
  public String getCodeModuleExport(IDialog pDialog) throws Exception
  {
    return sCodeModuleExport;
  }
 
  /**
   * Surcharge des parametres de la cible du dialogue.
   * @param pParamsJson
   */
  public void setParamTargetOverride(Map<String, Object> pParamsJson)
  {
    this.fParamTargetOverride = pParamsJson;
  }
  
  public Map<String, Object> getParamTargetOverride()
  {
    return this.fParamTargetOverride;
  }
  
}
