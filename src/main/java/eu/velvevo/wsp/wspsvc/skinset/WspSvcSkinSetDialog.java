/*
 * Serves the skin-set service, whose actions both first require read permission on the workspace
 * root. GetIcon loads the icon file of the set named by skinSet into fIcon, or records a failure
 * in fError. List does no work here; the shared WspSvcSkinSetSender writes the result. The getters
 * expose the icon, the error and the skin-set listing.
 */
package eu.velvevo.wsp.wspsvc.skinset;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.stream.bytes.BlobBytes;
import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.dialog.SafeCdAction;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Dialog of the skin-set service: GetIcon (param skinSet) sends the icon of a skin set; List sends
 * the skin sets of the workspace.
 */
public class WspSvcSkinSetDialog extends SvcDialogBase {
  @SafeCdAction
  public static final String CDACTION_GetIcon = "GetIcon";
  @SafeCdAction
  public static final String CDACTION_List = "List";

  protected String fSkinSetCode;
  /**
   * Stays null when the set, its icon uri or a file node for it is missing, and when reading
   * fails.
   */
  protected IBlob fIcon;
  /**
   * Set only when reading the icon threw; the exception is logged and kept rather than rethrown.
   */
  protected ILogMsg fError;

  public WspSvcSkinSetDialog(WspSvcSkinSet pService) {
    super(pService);
  }

  public ILogMsg getError() {
    return fError;
  }

  public IBlob getIcon() {
    return fIcon;
  }

  public void writeAllSkinSets(IJsonSerializer pJson, String pTargetLang) {
    ((WspSvcSkinSet) fService).writeAllSkinSets(pJson, pTargetLang);
  }

  @Override
  public String getDefaultCdAction() {
    // A request without cdAction lists the skin sets.
    return CDACTION_List;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : new ReaderParamsBase() {
      @Override
      public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) {
        ((WspSvcSkinSetDialog) pDialog).fSkinSetCode = pRequest.getParameter("skinSet");
      }
    };
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A sender declared by the exec frame takes precedence over the shared singleton.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : WspSvcSkinSetSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    if (!CDACTION_GetIcon.equals(fCdAction) && !CDACTION_List.equals(fCdAction)) return super.xExecuteDialog();
    IHWorkspace vWsp = ((WspSvcSkinSet) fService).getWorkspace();
    // Read permission on the workspace root guards both actions, the listing included.
    vWsp.checkPermission(Node_Perms.read_node, vWsp.findNodeByUri(""));
    if (CDACTION_GetIcon.equals(fCdAction)) {
      try {
        // A missing step anywhere in the chain of code, set, icon uri and node yields null without
        // an error.
        ISkinSet vSkinSet = fSkinSetCode != null ? ((WspSvcSkinSet) fService).getSkinSet(fSkinSetCode) : null;
        String vUri = vSkinSet != null ? vSkinSet.getIconRefUri() : null;
        ISrcNode vNode = vUri != null ? vWsp.findNodeByUri(vUri) : null;
        // Only a node whose content status is a file is read, so a folder at the icon uri gives no
        // icon.
        if (vNode != null && vNode.getContentStatus() == ISrcNode.STATUS_FILE) {
          try (InputStream vIn = vNode.newInputStream(false)) {
            // The MIME type is looked up from the icon uri, not from the bytes read.
            fIcon = new BlobBytes(vIn.readAllBytes(), MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vUri));
          }
        }
      } catch (Exception e) {
        fError = LogMgr.publishException(e, "Reading the icon of skin set '%s' failed.", ILogMsg.LogType.Error, fSkinSetCode);
      }
    }
    return this;
  }
}
