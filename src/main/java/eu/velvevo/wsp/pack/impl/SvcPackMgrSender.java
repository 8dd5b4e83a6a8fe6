/*
 * Turns a finished SvcPackMgrDialog into the HTTP response. A not-found dialog yields an empty
 * 404. FindWspType with the XML flag writes the first type's full description as UTF-8 XML. Every
 * other action writes UTF-8 JSON chosen by the action code, and any action not listed falls to the
 * list of type definitions. writePack and writeWspTypeDef each emit one JSON object and serve both
 * the single and the list cases.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the results of the pack dialog as JSON: a pack is {id, code, version, title, status,
 * error}; a resource {key, version, lang}; a workspace type description {wspType:{..},
 * wspOptions:[..]} (or its XML with format=XML); a list of type definitions [{key, version, lang,
 * title, option, parentKey?}]. What is not found gives 404.
 */
public class SvcPackMgrSender extends SenderHttpResponseBase {
  /**
   * The sender has no fields, so one shared instance serves every request.
   */
  public static final SvcPackMgrSender SINGLETON = new SvcPackMgrSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcPackMgrDialog vDialog = (SvcPackMgrDialog) pDialog;
    // Checked first, so no content type or body is written for a missing result.
    if (vDialog.fNotFound) {
      pResp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    // Only the type lookup can answer in XML; other actions ignore the flag.
    if (SvcPackMgrDialog.CDACTION_FindWspType.equals(vDialog.getCdAction()) && vDialog.fParamXml) {
      pResp.setContentType("text/xml; charset=UTF-8");
      try (Writer vWriter = getWriterUTF8(pResp)) {
        XmlWriterAppendable vXml = new XmlWriterAppendable(vWriter);
        vXml.writeHeaderXml(null);
        // Only the first type found is written; for a WspTypeDef, getWspTypeFull attaches the
        // options the installed packs give for it before writing.
        vDialog.fWspTypes.get(0).getWspTypeFull().writeXml(vXml);
      }
      return;
    }
    pResp.setContentType("application/json; charset=UTF-8");
    try (Writer vWriter = getWriterUTF8(pResp)) {
      JsonSerializer vJson = new JsonSerializer(vWriter);
      switch (vDialog.getCdAction()) {
        case SvcPackMgrDialog.CDACTION_InstallPack:
        case SvcPackMgrDialog.CDACTION_UninstallPack:
        case SvcPackMgrDialog.CDACTION_GetPack:
          writePack(vDialog.fPacks.get(0), vJson);
          break;
        case SvcPackMgrDialog.CDACTION_ListPacks:
          vJson.startArray();
          for (IPack vPack : vDialog.fPacks) writePack(vPack, vJson);
          vJson.endArray();
          break;
        case SvcPackMgrDialog.CDACTION_FindRes:
          // The version goes out in its string form, and lang is omitted when null, so a client
          // must treat lang as optional.
          vJson.startObject().key("key").valString(vDialog.fRes.getKey()).key("version").valString(vDialog.fRes.getVersion().toString());
          if (vDialog.fRes.getLang() != null) vJson.key("lang").valString(vDialog.fRes.getLang());
          vJson.endObject();
          break;
        case SvcPackMgrDialog.CDACTION_FindWspType:
          vDialog.fWspTypes.get(0).getWspTypeFull().writeJson(vJson);
          break;
        // Any other action writes an array of type definitions; an empty list gives [].
        default:
          vJson.startArray();
          for (IWspTypeDef vDef : vDialog.fWspTypes) writeWspTypeDef(vDef, vJson);
          vJson.endArray();
      }
    }
  }

  /**
   * Fields a pack may lack are omitted rather than written as null. version and title exist only
   * on the Pack class, so any other IPack gives just id, code, status and error.
   */
  protected void writePack(IPack pPack, IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("id").valString(pPack.getIdPack());
    if (pPack.getCodePack() != null) pJson.key("code").valString(pPack.getCodePack());
    if (pPack instanceof Pack) {
      Pack vPack = (Pack) pPack;
      pJson.key("version").valString(vPack.getVersion().toString());
      if (vPack.getTitle() != null) pJson.key("title").valString(vPack.getTitle());
    }
    // status and error are written with name(), the enum constant's declared identifier.
    pJson.key("status").valString(pPack.getInstallStatus().name());
    pJson.key("error").valString(pPack.getError().name());
    pJson.endObject();
  }

  /**
   * Writes one type or option. option tells which, parentKey is added only for an option
   * definition, and pack holds the id of the defining pack.
   */
  protected void writeWspTypeDef(IWspTypeDef pDef, IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("key").valString(pDef.getKey());
    pJson.key("version").valString(pDef.getVersion().toString());
    if (pDef.getLang() != null) pJson.key("lang").valString(pDef.getLang());
    if (pDef.getTitle() != null) pJson.key("title").valString(pDef.getTitle());
    pJson.key("option").valBoolean(pDef.isOption());
    if (pDef instanceof IWspOptionDef) pJson.key("parentKey").valString(((IWspOptionDef) pDef).getParentKey());
    pJson.key("pack").valString(pDef.getPack().getIdPack());
    pJson.endObject();
  }
}
