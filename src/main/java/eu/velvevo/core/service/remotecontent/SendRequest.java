package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.commons.util.lang.ScException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;

/**
 * Sends contents to HTTP targets through a remote-content service. A target is a map: "url",
 * "method" (default POST), "headers" (a map of header values), "contentType" (default the
 * content's own type).
 */
public class SendRequest {
  protected final ISvcRemoteContent fRemoteContent;

  public SendRequest(ISvcRemoteContent pRemoteContent) {
    fRemoteContent = pRemoteContent;
  }

  /** Sends pContent to the target and returns the HTTP status answered. */
  public int send(Map<String, Object> pTarget, IBlob pContent) throws Exception {
    Object vUrl = pTarget.get("url");
    if (!(vUrl instanceof String)) throw new ScException("The target has no url.");
    URLConnection vCon = fRemoteContent.openConnection((String) vUrl, true);
    if (!(vCon instanceof HttpURLConnection)) throw new ScException("Not an HTTP url: " + vUrl);
    HttpURLConnection vHttp = (HttpURLConnection) vCon;
    vHttp.setRequestMethod(pTarget.get("method") instanceof String ? (String) pTarget.get("method") : "POST");
    Object vType = pTarget.get("contentType") != null ? pTarget.get("contentType") : pContent.getContentType();
    if (vType != null) vHttp.setRequestProperty("Content-Type", vType.toString());
    if (pTarget.get("headers") instanceof Map) {
      for (Map.Entry<?, ?> vHeader : ((Map<?, ?>) pTarget.get("headers")).entrySet()) vHttp.setRequestProperty(vHeader.getKey().toString(), String.valueOf(vHeader.getValue()));
    }
    vHttp.setDoOutput(true);
    vHttp.setFixedLengthStreamingMode(pContent.getLength());
    try (OutputStream vOut = vHttp.getOutputStream()) {
      pContent.writeIn(vOut);
    }
    int vStatus = vHttp.getResponseCode();
    try (InputStream vIn = vStatus < 400 ? vHttp.getInputStream() : vHttp.getErrorStream()) {
      if (vIn != null) vIn.readAllBytes();
    }
    return vStatus;
  }
}
