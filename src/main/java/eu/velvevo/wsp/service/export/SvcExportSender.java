/*
 * Writes the HTTP answer of an export dialog after it has run, choosing the shape by the dialog's
 * action. An error set on the dialog takes precedence over the action and gives a 500. Export
 * streams through the dialog's own GET response. SendTo writes only the send status. Every other
 * action writes the copy summary as JSON.
 */
package eu.velvevo.wsp.service.export;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the export dialog: 500 with the error; the archive for Export (as an attachment named
 * downloadFileName when given); {statusCode} for SendTo; {wspTarget, srcUris, rejected?} for Copy
 * and CopyTo.
 */
public class SvcExportSender extends SenderHttpResponseBase {
  /**
   * One shared instance serves every request; it has no fields of its own, so all per-request data
   * comes from the dialog.
   */
  public static final SvcExportSender SINGLETON = new SvcExportSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcExportDialog vDialog = (SvcExportDialog) pDialog;
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    switch (vDialog.getCdAction()) {
      case SvcExportDialog.CDACTION_Export: {
        String vName = vDialog.getParamDownloadFileName();
        // Quotes, backslashes, CR and LF in the name become underscores, so the name cannot close
        // the quoted filename or break the header; for example a"b.zip gives a_b.zip.
        if (vName != null) pResp.setHeader("Content-Disposition", "attachment; filename=\"" + vName.replaceAll("[\"\\\\\\r\\n]", "_") + "\"");
        vDialog.getRespGet().sendDialogResult(pDialog, pReq, pResp);
        break;
      }
      case SvcExportDialog.CDACTION_SendTo:
        pResp.setContentType("application/json; charset=UTF-8");
        try (Writer vWriter = getWriterUTF8(pResp)) {
          new JsonSerializer(vWriter).startObject().key("statusCode").valNumber(vDialog.getSendStatus()).endObject();
        }
        break;
      // Any action other than Export and SendTo lands here. srcUris is written every time, while
      // the rejected key is added only when the dialog's list is non-null.
      default:
        pResp.setContentType("application/json; charset=UTF-8");
        try (Writer vWriter = getWriterUTF8(pResp)) {
          JsonSerializer vJson = new JsonSerializer(vWriter);
          vJson.startObject().key("wspTarget").valString(vDialog.getParamWspTarget()).key("srcUris").startArray();
          for (String vUri : vDialog.getCopiedUris()) vJson.valString(vUri);
          vJson.endArray();
          List<String> vRejected = vDialog.getRejected();
          if (vRejected != null) {
            vJson.key("rejected").startArray();
            for (String vUri : vRejected) vJson.valString(vUri);
            vJson.endArray();
          }
          vJson.endObject();
        }
    }
  }
}
