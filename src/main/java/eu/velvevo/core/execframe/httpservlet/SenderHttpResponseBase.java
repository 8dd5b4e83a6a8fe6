package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.dialog.IDialog;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the senders, which write a dialog's result in the HTTP response.
 */
public abstract class SenderHttpResponseBase {

  public void sendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    xSendDialogResult(pDialog, pReq, pResp);
  }

  protected abstract void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception;

  /** A writer on the response body in UTF-8. */
  public Writer getWriterUTF8(HttpServletResponse pResp) throws Exception {
    pResp.setCharacterEncoding("UTF-8");
    return new OutputStreamWriter(pResp.getOutputStream(), StandardCharsets.UTF_8);
  }

  /** An XML writer on the response body in UTF-8, with the XML declaration when pWriteHeader. */
  public IXmlWriter getXmlWriterUTF8(HttpServletResponse pResp, boolean pWriteHeader) throws Exception {
    IXmlWriter vWriter = new XmlWriterAppendable(getWriterUTF8(pResp));
    if (pWriteHeader) vWriter.writeHeaderXml(null);
    return vWriter;
  }

  /** Answers 500, with the message as JSON when there is one. */
  public void sendError500(ILogMsg pError, HttpServletResponse pResp) throws Exception {
    pResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    if (pError != null) {
      pResp.setContentType("application/json; charset=UTF-8");
      try (Writer vWriter = getWriterUTF8(pResp)) {
        new JsonSerializer(vWriter).startObject().key("error").valString(pError.getMessage()).endObject();
      }
    }
  }

  public void sendSimpleStatus(int pStatus, HttpServletResponse pResp) throws Exception {
    pResp.setStatus(pStatus);
  }
}
