/*
 * Stores and serves a file of generated properties, keyed by a workspace, a source node and a
 * properties name. READER fills the parameters from the request, keeping the body as a stream only
 * for PutGenProps. xExecuteDialog resolves the workspace and node, then either saves that stream
 * or records the file path in fPath. SENDER answers 204 after a put, streams the recorded file, or
 * answers 404 when that path is not a regular file.
 */
package eu.velvevo.wsp.service.genpropsstored;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.core.service.SvcDialogBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The dialog of the generated-properties store. "param" is the workspace code, "refUri" the root
 * node of the generation and "codeGenStack" the name of the properties.
 * <ul>
 * <li>PutGenProps: stores the request body;</li>
 * <li>GetGenProps: answers the stored properties (404 when there are none).</li>
 * </ul>
 */
public class SvcGenPropsStoredDialog extends SvcDialogBase {
  public static final String CDACTION_PutGenProps = "PutGenProps";
  @SafeCdAction
  public static final String CDACTION_GetGenProps = "GetGenProps";

  public static final ReaderParamsBase READER = new ReaderParamsBase() {
    @Override
    public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
      SvcGenPropsStoredDialog vDialog = (SvcGenPropsStoredDialog) pDialog;
      vDialog.fParamRefUri = pRequest.getParameter("refUri");
      vDialog.fParamCodeGenStack = pRequest.getParameter("codeGenStack");
      // The body is kept as the open request stream rather than read here; saveGenProps consumes
      // it later, during execution.
      if (CDACTION_PutGenProps.equals(vDialog.getCdAction())) vDialog.fParamContent = pRequest.getInputStream();
    }
  };

  public static final SenderHttpResponseBase SENDER = new SenderHttpResponseBase() {
    @Override
    protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
      SvcGenPropsStoredDialog vDialog = (SvcGenPropsStoredDialog) pDialog;
      if (CDACTION_PutGenProps.equals(vDialog.getCdAction())) {
        pResp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      } else if (!Files.isRegularFile(vDialog.fPath)) {
        pResp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      } else {
        pResp.setContentType("application/octet-stream");
        // The length comes from the file size before the copy starts, so the response declares the
        // exact body size.
        pResp.setContentLengthLong(Files.size(vDialog.fPath));
        try (OutputStream vOut = pResp.getOutputStream()) {
          Files.copy(vDialog.fPath, vOut);
        }
      }
    }
  };

  protected String fParamRefUri;
  protected String fParamCodeGenStack;
  protected InputStream fParamContent;
  protected Path fPath;

  public SvcGenPropsStoredDialog(SvcGenPropsStored pService) {
    super(pService);
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared in the exec frame takes precedence and READER is only the fallback;
    // getDialogResult applies the same rule to SENDER.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : READER;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SENDER;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Actions other than the two handled here go to the base dialog unchanged.
    if (!CDACTION_PutGenProps.equals(fCdAction) && !CDACTION_GetGenProps.equals(fCdAction)) return super.xExecuteDialog();
    SvcGenPropsStored vSvc = (SvcGenPropsStored) fService;
    IHWorkspace vWsp = vSvc.getRepository(this).getWsp(fParam, true);
    if (vWsp == null) throw new ScException("Unknown workspace: " + fParam);
    // refUri is resolved from the workspace root node (empty URI) by content id or reference URI;
    // a node with a negative content status counts as not found.
    ISrcNode vRootGen = SrcFeatureIds.findNodeByCtIdOrRefUri(vWsp.findNodeByUri(""), fParamRefUri);
    if (vRootGen == null || vRootGen.getContentStatus() < 0) throw new ScException("Source not found: " + fParamRefUri);
    // This check runs only after the workspace and node are resolved, so an unknown workspace or
    // refUri is reported first.
    if (fParamCodeGenStack == null) throw new ScException("Parameter 'codeGenStack' missing.");
    if (CDACTION_PutGenProps.equals(fCdAction)) {
      vSvc.saveGenProps(vWsp, vRootGen, fParamCodeGenStack, fParamContent);
    } else {
      fPath = vSvc.getGenPropsPath(vWsp, vRootGen, fParamCodeGenStack);
    }
    return this;
  }
}
