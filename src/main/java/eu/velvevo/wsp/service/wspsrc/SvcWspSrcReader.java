package eu.velvevo.wsp.service.wspsrc;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the parameters of the workspace source dialog: "param" (the workspace code), "refUri"
 * (a reference: "id:..", "ctid:.." or a URI) or "refUris" (several, tab-separated), "toUri",
 * "newName", "updates", "roles", "cidEndPoints", "expectedCidEndPoints", "ext", and the request
 * body as content for PutSrc and CreateAirItem.
 */
public class SvcWspSrcReader extends ReaderParamsBase {
  public static final SvcWspSrcReader SINGLETON = new SvcWspSrcReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
    SvcWspSrcDialog vDialog = (SvcWspSrcDialog) pDialog;
    String vRefUris = pRequest.getParameter("refUris");
    if (vRefUris != null) {
      List<String> vList = new ArrayList<>();
      for (String vRef : vRefUris.split("\t")) {
        if (!vRef.isEmpty()) vList.add(vRef);
      }
      vDialog.fParamRefUris = vList;
    } else {
      vDialog.fParamRefUri = pRequest.getParameter("refUri");
    }
    vDialog.fParamToUri = pRequest.getParameter("toUri");
    vDialog.fParamNewName = pRequest.getParameter("newName");
    vDialog.fParamUpdates = pRequest.getParameter("updates");
    vDialog.fParamRoles = pRequest.getParameter("roles");
    vDialog.fParamCidEndPoints = pRequest.getParameter("cidEndPoints");
    vDialog.fParamExpectedCidEndPoints = pRequest.getParameter("expectedCidEndPoints");
    vDialog.fParamExt = pRequest.getParameter("ext");
    String vCdAction = vDialog.getCdAction();
    if (SvcWspSrcDialog.CDACTION_PutSrc.equals(vCdAction) || SvcWspSrcDialog.CDACTION_CreateAirItem.equals(vCdAction)) {
      vDialog.fParamContent = pRequest.getInputStream();
    }
  }
}
