package eu.velvevo.core.webdav;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.core.dialog.IDialog;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The answer to a GET of a content: its bytes with their type, length and date. A request whose
 * If-Modified-Since is not older than the date gets 304; a HEAD gets the headers only.
 */
public class HttpRespGet {
  protected IBlob fStream;
  protected long fLength = -1;
  protected String fContentType;
  protected long fLastModifDate = -1;
  protected InputStream fInputStream;

  public IBlob getByteStream() {
    return fStream;
  }

  public void setStream(IBlob pStream) {
    fStream = pStream;
  }

  public long getLength() {
    return fLength;
  }

  public String getContentType() {
    return fContentType;
  }

  public long getLastModifDate() {
    return fLastModifDate;
  }

  public InputStream getInputStream() {
    return fInputStream;
  }

  /** Content read once (and closed) by sendDialogResult, in place of a stream. */
  public void setInputStream(InputStream pInputStream) {
    fInputStream = pInputStream;
  }

  public void setLength(long pLength) {
    fLength = pLength;
  }

  public void setContentType(String pContentType) {
    fContentType = pContentType;
  }

  public void setLastModifDate(long pLastModifDate) {
    fLastModifDate = pLastModifDate;
  }

  public void sendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    if (fLastModifDate > 0) {
      long vSince = pReq.getDateHeader("If-Modified-Since");
      if (vSince >= 0 && fLastModifDate / 1000 <= vSince / 1000) {
        pResp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }
      pResp.setDateHeader("Last-Modified", fLastModifDate);
    }
    pResp.setContentType(fContentType != null ? fContentType : "application/octet-stream");
    if (fLength >= 0) pResp.setContentLengthLong(fLength);
    if ("HEAD".equals(pReq.getMethod()) || fStream == null && fInputStream == null) return;
    try (OutputStream vOut = pResp.getOutputStream()) {
      if (fStream != null) fStream.writeIn(vOut);
      else try (InputStream vIn = fInputStream) {
        vIn.transferTo(vOut);
      }
    }
  }
}
