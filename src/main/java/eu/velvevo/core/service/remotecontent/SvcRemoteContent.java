/*
 * Opens URL connections with its configured timeouts and builds descriptions of remote resources
 * on top of them. Alias names let "name:path" URLs stand for a registered base plus path.
 * fillResDesc and getScDepotNodeInfos unalias first, then query the server's API through withApi
 * and readJson. getContent defers every connection until its stream is opened.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.SvcBase;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The remote content service: opens connections to remote URLs with the configured timeouts.
 * A remote server describes its resources at <code>url?:api:=resDesc</code> and the nodes of its
 * depot at <code>url?:api:=nodeInfos</code> (JSON objects).
 */
public class SvcRemoteContent extends SvcBase implements ISvcRemoteContent {
  protected int fConnectTimeoutMs = 10000;
  protected int fReadTimeoutMs = 60000;
  /**
   * Lookup is by exact name, so a later addAlias with the same name replaces the base.
   */
  protected final Map<String, String> fAliases = new LinkedHashMap<>();

  public void setTimeouts(int pConnectTimeoutMs, int pReadTimeoutMs) {
    fConnectTimeoutMs = pConnectTimeoutMs;
    fReadTimeoutMs = pReadTimeoutMs;
  }

  /** "pName:path" stands for pUrl + path. */
  public void addAlias(String pName, String pUrl) {
    fAliases.put(pName, pUrl);
  }

  public URLConnection openConnection(String pUrl, boolean pNoCache) throws Exception {
    URLConnection vConn = URI.create(pUrl).toURL().openConnection();
    vConn.setConnectTimeout(fConnectTimeoutMs);
    vConn.setReadTimeout(fReadTimeoutMs);
    // pNoCache true turns off cached answers for this connection only.
    vConn.setUseCaches(!pNoCache);
    return vConn;
  }

  public String unaliasUrl(String pUrl) {
    int vColon = pUrl.indexOf(':');
    String vBase = vColon > 0 ? fAliases.get(pUrl.substring(0, vColon)) : null;
    return vBase != null ? vBase + pUrl.substring(vColon + 1) : pUrl;
  }

  protected static String withApi(String pUrl, String pApi) {
    return pUrl + (pUrl.indexOf('?') >= 0 ? "&" : "?") + ":api:=" + pApi;
  }

  /** The JSON value of a 200 answer in JSON, null for any other answer. */
  protected Object readJson(String pUrl) throws Exception {
    URLConnection vConn = openConnection(pUrl, true);
    // Non-HTTP connections skip the status check and are read directly.
    if (vConn instanceof HttpURLConnection && ((HttpURLConnection) vConn).getResponseCode() != 200) {
      ((HttpURLConnection) vConn).disconnect();
      return null;
    }
    String vType = vConn.getContentType();
    try (InputStream vIn = vConn.getInputStream()) {
      String vText = new String(vIn.readAllBytes(), StandardCharsets.UTF_8);
      // The body is read even when its type is not JSON, and null is returned then.
      return vType != null && vType.contains("json") ? new JsonParser().parseValue(vText) : null;
    }
  }

  public void fillResDesc(String pUrl, IJsonSerializer pSerializer) throws Exception {
    String vUrl = unaliasUrl(pUrl);
    try {
      Object vDesc = readJson(withApi(vUrl, "resDesc"));
      if (vDesc instanceof Map) {
        pSerializer.val(vDesc);
        return;
      }
      // Fallback when the server gives no map: a HEAD request on the plain URL reports the status,
      // plus the content type when the answer has one.
      URLConnection vConn = openConnection(vUrl, true);
      pSerializer.startObject();
      if (vConn instanceof HttpURLConnection) {
        HttpURLConnection vHttp = (HttpURLConnection) vConn;
        vHttp.setRequestMethod("HEAD");
        pSerializer.key("status").valNumber(vHttp.getResponseCode());
        vHttp.disconnect();
      }
      String vType = vConn.getContentType();
      if (vType != null) pSerializer.key("type").valString(vType);
      pSerializer.endObject();
    } catch (IOException e) {
      // Only IOException is caught; other failures, such as a malformed URL, reach the caller.
      LogMgr.publishException(e, "Remote resource unreachable: " + vUrl, ILogMsg.LogType.Warning);
    }
  }

  @SuppressWarnings("unchecked")
  public Map<String, Object> getScDepotNodeInfos(String pUrl) throws Exception {
    Object vInfos = readJson(withApi(unaliasUrl(pUrl), "nodeInfos"));
    return vInfos instanceof Map ? (Map<String, Object>) vInfos : null;
  }

  public IRemoteContent getContent(String pUrl, boolean pNoCache) {
    // Nothing is opened until newInputStream is called, and each call opens a fresh connection, so
    // one IRemoteContent can be read several times.
    return pEnsureBuffered -> {
      URLConnection vConn = openConnection(pUrl, pNoCache);
      if (vConn instanceof HttpURLConnection) {
        int vStatus = ((HttpURLConnection) vConn).getResponseCode();
        // Integer division keeps only 2xx: 204 passes, while 304 and 404 throw.
        if (vStatus / 100 != 2) throw new ScException("Remote content answered " + vStatus + ": " + pUrl);
      }
      InputStream vIn = vConn.getInputStream();
      return pEnsureBuffered ? new BufferedInputStream(vIn) : vIn;
    };
  }
}
