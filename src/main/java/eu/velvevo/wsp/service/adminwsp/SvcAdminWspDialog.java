/*
 * Answers the GetWspStatus action for one workspace. xExecuteDialog finds the workspace definition
 * named by the param in its service's repository, checks the ReadWspStatus permission on it and
 * stores the resulting enum in fStatus. The shared SENDER then writes that status and the param as
 * JSON, so it relies on xExecuteDialog having run first. Other actions go to the base dialog.
 */
package eu.velvevo.wsp.service.adminwsp;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The dialog of the workspace administration service. GetWspStatus ("param": the workspace code)
 * answers {"wspCd":..,"status":ok|loading|notLoaded|failed|failedNoData|noWsp}, after checking
 * SvcAdminWsp.ReadWspStatus on the workspace (under enhanced security).
 */
public class SvcAdminWspDialog extends SvcDialogBase {
  @SafeCdAction
  public static final String CDACTION_GetWspStatus = "GetWspStatus";

  /**
   * A single shared sender with no state of its own; it reads everything from the dialog it is
   * given, so one instance serves every request.
   */
  public static final SenderHttpResponseBase SENDER = new SenderHttpResponseBase() {
    @Override
    protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
      SvcAdminWspDialog vDialog = (SvcAdminWspDialog) pDialog;
      pResp.setContentType("application/json; charset=UTF-8");
      // The try-with-resources closes the UTF-8 writer, which ends the JSON body.
      try (Writer vWriter = getWriterUTF8(pResp)) {
        new JsonSerializer(vWriter).startObject().key("wspCd").valString(vDialog.getParam()).key("status").valString(vDialog.fStatus.name()).endObject();
      }
    }
  };

  protected SvcAdminWsp.EWspSenderStatus fStatus;

  public SvcAdminWspDialog(SvcAdminWsp pService) {
    super(pService);
  }

  @Override
  public String getDefaultCdAction() {
    return CDACTION_GetWspStatus;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A result declared in the exec frame takes precedence; otherwise the JSON sender is used.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SENDER;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    if (!CDACTION_GetWspStatus.equals(fCdAction)) return super.xExecuteDialog();
    IRepository vRepos = ((SvcAdminWsp) fService).getRepository(this);
    // vDef may be null when no workspace has this code; in that case the handler is not looked up
    // and null is passed on to the status builder.
    IWspDefinition vDef = vRepos.getWspProvider().getWspDefinition(fParam);
    // The permission check runs before the handler is fetched.
    SvcAdminWsp.checkPermOnWspDef(vDef, getUniverse(), SvcAdminWsp_Perms.ReadWspStatus);
    fStatus = SvcAdminWsp.buildWspSenderStatus(vDef, vDef != null ? vRepos.getWspHandler(fParam, false) : null, true);
    return this;
  }
}
