package eu.velvevo.core.service.remotecontent;

import java.net.URLConnection;

/**
 * Access to remote content by URL.
 */
public interface ISvcRemoteContent {
  /** Opens a connection to the URL; with pNoCache no cached answer is used. */
  URLConnection openConnection(String pUrl, boolean pNoCache) throws Exception;
}
