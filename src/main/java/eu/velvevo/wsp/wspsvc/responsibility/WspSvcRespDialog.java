/*
 * Serves the responsibilities of one source over HTTP. Request parameters are read into fields
 * first. xExecuteDialog then resolves the source and checks permissions, and for UpdateUser it
 * applies a RespActionUpdateUser. The result sender writes the source's status and each account's
 * responsibilities as JSON. The sender reads fSrcNode, which is set only during execution, so
 * execution must run before the result is sent.
 */
package eu.velvevo.wsp.wspsvc.responsibility;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The responsibilities of a source (<code>refUri</code>), read permission needed on it:
 * <ul>
 * <li>GetResps (default): <code>{"respSt":"Ok|Error|undefined","users":{account:[resp…]}}</code>;</li>
 * <li>UpdateUser: gives the responsibilities <code>adds</code> to <code>account</code> and withdraws
 * <code>removes</code> (space-separated), then answers as GetResps.</li>
 * </ul>
 */
public class WspSvcRespDialog extends SvcDialogBase {
  @SafeCdAction
  public static final String CDACTION_GetResps = "GetResps";
  public static final String CDACTION_UpdateUser = "UpdateUser";

  /**
   * Filled from the request parameters of the same names; adds and removes are space-separated
   * lists.
   */
  protected String fParamRefUri;
  protected String fParamAccount;
  protected String fParamAdds;
  protected String fParamRemoves;
  /**
   * The resolved source, set by xExecuteDialog and read by the result sender.
   */
  protected ISrcNode fSrcNode;

  public WspSvcRespDialog(WspSvcResp pService) {
    super(pService);
  }

  @Override
  public String getDefaultCdAction() {
    return CDACTION_GetResps;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : new ReaderParamsBase() {
      @Override
      public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) {
        fParamRefUri = pRequest.getParameter("refUri");
        fParamAccount = pRequest.getParameter("account");
        fParamAdds = pRequest.getParameter("adds");
        fParamRemoves = pRequest.getParameter("removes");
      }
    };
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : new SenderHttpResponseBase() {
      @Override
      protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
        WspSvcResp vSvc = (WspSvcResp) fService;
        Map<String, Object> vResult = new LinkedHashMap<>();
        // respSt is the name of the status constant the service computes for the source.
        vResult.put("respSt", vSvc.getSrcRespStatus(fSrcNode).name());
        Map<String, Object> vUsers = new LinkedHashMap<>();
        // A source without a responsibility aspect gets an empty users object. Otherwise each
        // involved account maps to its list of responsibilities, in aspect order; a repeated
        // account keeps its first position but its last list.
        IRespAspect vAspect = fSrcNode.getAspect(IRespAspect.TYPE);
        if (vAspect != null) {
          for (IInvolvedUser vUser : vAspect.getInvolvedUsers()) vUsers.put(vUser.getInvolvedAccount(), Arrays.asList(vUser.getUserResponsibilities()));
        }
        vResult.put("users", vUsers);
        pResp.setContentType("application/json; charset=UTF-8");
        // The whole JSON text is built first, then appended and the writer closed.
        getWriterUTF8(pResp).append(JsonSerializer.stringify(vResult)).close();
      }
    };
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Other actions go to the base dialog; both handled actions share the lookup and read check
    // below.
    switch (fCdAction) {
      case CDACTION_GetResps:
      case CDACTION_UpdateUser:
        break;
      default:
        return super.xExecuteDialog();
    }
    WspSvcResp vSvc = (WspSvcResp) fService;
    // A null refUri is looked up as an empty string; a negative content status counts as not
    // found.
    fSrcNode = SrcFeatureIds.findNodeByCtIdOrRefUri(vSvc.getWorkspace().findNodeByUri(""), fParamRefUri != null ? fParamRefUri : "");
    if (fSrcNode == null || fSrcNode.getContentStatus() < 0) throw new ScException("Source not found: " + fParamRefUri);
    vSvc.getWorkspace().checkPermission(Node_Perms.read_node, fSrcNode);
    if (CDACTION_UpdateUser.equals(fCdAction)) {
      // UpdateUser also needs write permission, checked before any change is made.
      vSvc.getWorkspace().checkPermission(Node_Perms.write_node, fSrcNode);
      // The same action class the loader builds from updateUser elements, here given the account
      // and lists from the request and run with this dialog.
      RespActionUpdateUser vAction = new RespActionUpdateUser(fParamAccount, xList(fParamAdds), xList(fParamRemoves));
      vAction.updateResp(fSrcNode, this);
    }
    return this;
  }

  /**
   * Null or blank gives null rather than an empty array; otherwise the trimmed value is split on
   * runs of whitespace, so " author  reviewer " gives [author, reviewer].
   */
  protected static String[] xList(String pValue) {
    return pValue == null || pValue.isBlank() ? null : pValue.trim().split("\\s+");
  }
}
