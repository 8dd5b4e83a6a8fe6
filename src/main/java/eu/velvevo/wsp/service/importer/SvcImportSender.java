/*
 * Writes the JSON answer of an import dialog. A dialog error gives a 500. Otherwise the answer
 * holds the target workspace with its imported and rejected source URIs, and both arrays are
 * present in every successful answer.
 */
package eu.velvevo.wsp.service.importer;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the import: 500 with {error} when it failed (unknown workspace, bad archive...), else
 * {wspTarget, imported:[srcUri…], rejected:[srcUri…]} (rejected: the files the workspace refused).
 */
public class SvcImportSender extends SenderHttpResponseBase {
  /**
   * One shared instance serves every request; it keeps no per-request state.
   */
  public static final SvcImportSender SINGLETON = new SvcImportSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcImportDialog vDialog = (SvcImportDialog) pDialog;
    if (vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    pResp.setContentType("application/json; charset=UTF-8");
    try (Writer vWriter = getWriterUTF8(pResp)) {
      JsonSerializer vJson = new JsonSerializer(vWriter);
      vJson.startObject().key("wspTarget").valString(vDialog.getParamWspTarget());
      xWriteList(vJson.key("imported"), vDialog.getSrcUriImported());
      xWriteList(vJson.key("rejected"), vDialog.getSrcUriRejected());
      vJson.endObject();
    }
  }

  /**
   * Writes the array for the key just emitted on pJson; a null list gives [], so both keys appear
   * even when nothing was imported or rejected.
   */
  protected void xWriteList(IJsonSerializer pJson, List<String> pList) {
    pJson.startArray();
    if (pList != null) for (String vUri : pList) pJson.valString(vUri);
    pJson.endArray();
  }
}
