package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;

/**
 * Access to remote content by URL.
 */
public interface ISvcRemoteContent {
  /** Opens a connection to the URL; with pNoCache no cached answer is used. */
  URLConnection openConnection(String pUrl, boolean pNoCache) throws Exception;

  /** The URL an alias stands for ("alias:path"), or pUrl itself. */
  String unaliasUrl(String pUrl);

  /**
   * Writes the description of the remote resource into pSerializer: the JSON object the remote
   * server gives for it (url, status, permaUrl, type, title, tags, alts...), or, when the server
   * describes nothing, the status and type of its HTTP answer. An unreachable resource writes
   * nothing.
   */
  void fillResDesc(String pUrl, IJsonSerializer pSerializer) throws Exception;

  /** The information of a node of a remote depot, null when the depot gives none. */
  Map<String, Object> getScDepotNodeInfos(String pUrl) throws Exception;

  /** The remote content at pUrl, read when its stream is opened. */
  IRemoteContent getContent(String pUrl, boolean pNoCache) throws Exception;

  interface IRemoteContent {
    /** Opens the content; an answer other than 2xx throws. */
    InputStream newInputStream(boolean pEnsureBuffered) throws Exception;
  }
}
