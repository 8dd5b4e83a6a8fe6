/*
 * Turns a finished repository dialog into the HTTP response. An unknown workspace gives 404 with
 * its name as message, a deletion gives 204 with no body, and a config export gives an XML
 * document. Every other action gives JSON built from one or more writeWspDef calls. Which JSON
 * shape is written depends on which dialog field is set, tested in a fixed order.
 */
package eu.velvevo.wsp.repos;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.wsp.provider.IWspDefinition;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the result of the repository dialog: JSON {wspCd, title, wspType:{wspType, wspOptions}}
 * for a workspace, an array of them for ListWsp, {reloaded} for ReloadWsp, the createWsp XML for
 * ExportWspConfig and nothing (204) for DeleteWsp.
 */
public class SvcRepositorySender extends SenderHttpResponseBase {
  public static final SvcRepositorySender SINGLETON = new SvcRepositorySender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcRepositoryDialog vDialog = (SvcRepositoryDialog) pDialog;
    // Tested before the action switch, so an unknown workspace answers 404 whatever action was
    // asked, including a deletion or an export.
    if (vDialog.getUnknownWsp() != null) {
      pResp.sendError(HttpServletResponse.SC_NOT_FOUND, vDialog.getUnknownWsp());
      return;
    }
    switch (vDialog.getCdAction()) {
      case SvcRepositoryDialog.CDACTION_DeleteWsp:
        pResp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        return;
      case SvcRepositoryDialog.CDACTION_ExportWspConfig:
        pResp.setContentType("text/xml; charset=UTF-8");
        // try-with-resources closes the UTF-8 writer before the return, so the XML reaches the
        // response before the method ends.
        try (Writer vWriter = getWriterUTF8(pResp)) {
          XmlWriterAppendable vXml = new XmlWriterAppendable(vWriter);
          vXml.writeHeaderXml(null);
          vDialog.getWspDef().exportConfig(vXml, null);
        }
        return;
      default:
    }
    pResp.setContentType("application/json; charset=UTF-8");
    try (Writer vWriter = getWriterUTF8(pResp)) {
      IJsonSerializer vJson = new JsonSerializer(vWriter);
      // The order of these tests decides the shape: a list wins over a reload flag, and with
      // neither set getWspDef is written alone. writeWspDef dereferences it, so it must not be
      // null then.
      if (vDialog.getWspDefs() != null) {
        vJson.startArray();
        for (IWspDefinition vDef : vDialog.getWspDefs()) writeWspDef(vDef, vJson);
        vJson.endArray();
      } else if (vDialog.getReloaded() != null) {
        // For a reload the body is {"reloaded":true|false,"wsp":{...}}. The boxed Boolean is
        // unboxed only after the null test above.
        vJson.startObject().key("reloaded").valBoolean(vDialog.getReloaded());
        vJson.key("wsp");
        writeWspDef(vDialog.getWspDef(), vJson);
        vJson.endObject();
      } else {
        writeWspDef(vDialog.getWspDef(), vJson);
      }
    }
  }

  /**
   * Writes {"wspCd":..,"title":..,"wspType":{..}}. wspCd is always written, while title and
   * wspType are left out when null. The wspType object is whatever the type's own writeJson emits.
   */
  protected void writeWspDef(IWspDefinition pDef, IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("wspCd").valString(pDef.getWspCode());
    if (pDef.getWspTitle() != null) pJson.key("title").valString(pDef.getWspTitle());
    if (pDef.getWspType() != null) {
      pJson.key("wspType");
      pDef.getWspType().writeJson(pJson);
    }
    pJson.endObject();
  }
}
