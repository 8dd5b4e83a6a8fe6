/*
 * Turns a skin-set dialog's outcome into an HTTP response. A dialog error becomes a 500, the
 * "GetIcon" action streams the icon blob with its content type and length, and any other action
 * writes all skin sets as UTF-8 JSON.
 */
package eu.velvevo.wsp.wspsvc.skinset;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sender associé.
 */
public class WspSvcSkinSetSender extends SenderHttpResponseBase {

  /**
   * Instance singleton de ce sender.
   */
  public static final WspSvcSkinSetSender SINGLETON = new WspSvcSkinSetSender();

  // PUBLIC

  @Override
  public void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // Any other dialog type throws ClassCastException here.
    WspSvcSkinSetDialog vDialog = (WspSvcSkinSetDialog)pDialog;
    // The error is checked before the action, so a failed "GetIcon" never streams an icon.
    if(vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
    } else if(vDialog.getCdAction().equals("GetIcon")) {
      IBlob vIcon = vDialog.getIcon();
      if(vIcon != null) {
        pResp.setContentType(vIcon.getContentType());
        pResp.setContentLengthLong(vIcon.getLength());
        try(OutputStream vOut = pResp.getOutputStream()) {
          vIcon.writeIn(vOut);
        }
      } else {
        // A missing icon answers 204 rather than an empty 200 body.
        pResp.sendError(HttpServletResponse.SC_NO_CONTENT);
      }
    } else {
      pResp.setContentType("application/json; charset=UTF-8");
      try(Writer vWriter = getWriterUTF8(pResp)) {
        IJsonSerializer vJsonWriter = new JsonSerializer(vWriter);
        // A missing "lang" parameter passes null as the title language.
        vDialog.writeAllSkinSets(vJsonWriter, pReq.getParameter("lang"));
      }
    }
  }
}
