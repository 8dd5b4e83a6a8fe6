package eu.velvevo.core.service.remotecontent;

import eu.velvevo.core.service.SvcBase;

import java.net.URI;
import java.net.URLConnection;

/**
 * The remote content service: opens connections to remote URLs with the configured timeouts.
 */
public class SvcRemoteContent extends SvcBase implements ISvcRemoteContent {
  protected int fConnectTimeoutMs = 10000;
  protected int fReadTimeoutMs = 60000;

  public void setTimeouts(int pConnectTimeoutMs, int pReadTimeoutMs) {
    fConnectTimeoutMs = pConnectTimeoutMs;
    fReadTimeoutMs = pReadTimeoutMs;
  }

  public URLConnection openConnection(String pUrl, boolean pNoCache) throws Exception {
    URLConnection vConn = URI.create(pUrl).toURL().openConnection();
    vConn.setConnectTimeout(fConnectTimeoutMs);
    vConn.setReadTimeout(fReadTimeoutMs);
    vConn.setUseCaches(!pNoCache);
    return vConn;
  }
}
