/*
 * Sends a generic service's attributes as one UTF-8 JSON object. Each code maps to its value, read
 * as a string in the context of the dialog and the service.
 */
package eu.velvevo.core.service.generic;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A dialog result for generic services: answers the service's attributes as a JSON object.
 */
public class SvcGenericAttributesSender extends SenderHttpResponseBase {
  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    // The cast requires a SvcGenericDialog; any other dialog type throws ClassCastException.
    SvcGeneric.SvcGenericDialog vDialog = (SvcGeneric.SvcGenericDialog) pDialog;
    SvcGeneric vSvc = (SvcGeneric) vDialog.getService();
    pResp.setContentType("application/json; charset=UTF-8");
    try (Writer vWriter = getWriterUTF8(pResp)) {
      JsonSerializer vJson = new JsonSerializer(vWriter);
      vJson.startObject();
      for (Map.Entry<String, IServiceData> vEntry : vSvc.getSvcAttributes().entrySet()) {
        // Keys come out in the order the attributes were added, since the service keeps them in a
        // LinkedHashMap.
        vJson.key(vEntry.getKey()).valString(vEntry.getValue().getString(vDialog, vSvc, null));
      }
      vJson.endObject();
    }
  }
}
