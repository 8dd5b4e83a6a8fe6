/*
 * Tests the remote-content service against a small local HTTP server. One path answers a JSON
 * self-description when asked with the resource-description query, another serves a three-byte
 * PNG, and every other request gets 404. A server started from a generated universe file declares
 * the service with a depot alias pointing at the remote base URL. Descriptions are collected
 * through a JSON handler and compared as strings, and content streams are opened for the PNG and
 * for a missing path. startRemote is public so other tests reuse this remote.
 */
package eu.velvevo.core.service.remotecontent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import eu.velvevo.commons.initapp.ScServer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializerToHandler;
import eu.velvevo.commons.syntax.json.JsonStandardHandler;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Descriptions of remote resources served by a server on localhost. */
public class RemoteContentTest {
  static final String CLIP = "{\"status\":200,\"type\":\"video/mp4\",\"title\":\"Clip\",\"tags\":{\"web\":[\"video\"]},\"length\":12,"
          + "\"alts\":[{\"path\":\"low.mp4\",\"tags\":{\"quality\":[\"lowest\"]}},{\"path\":\"?q=high\",\"tags\":{\"quality\":[\"highest\"]}}]}";

  /**
   * Binds an ephemeral port on localhost; callers read it from getAddress and must stop the
   * server. The single context at / handles every path.
   */
  public static HttpServer startRemote() throws Exception {
    HttpServer vRemote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    vRemote.createContext("/", pEx -> {
      String vPath = pEx.getRequestURI().getPath(), vQuery = pEx.getRequestURI().getRawQuery();
      byte[] vBody;
      // The description is given only for this exact raw query, so it is compared undecoded.
      if (vPath.equals("/clip") && ":api:=resDesc".equals(vQuery)) {
        vBody = CLIP.getBytes(StandardCharsets.UTF_8);
        pEx.getResponseHeaders().add("Content-Type", "application/json");
      } else if (vPath.equals("/pic.png") && vQuery == null) {
        vBody = new byte[] {1, 2, 3};
        pEx.getResponseHeaders().add("Content-Type", "image/png");
      } else {
        pEx.sendResponseHeaders(404, -1);
        pEx.close();
        return;
      }
      // For HEAD the length is -1, which the HttpServer API takes as no body, so only status and
      // Content-Type are sent; other methods get the body with its exact length.
      pEx.sendResponseHeaders(200, pEx.getRequestMethod().equals("HEAD") ? -1 : vBody.length);
      if (!pEx.getRequestMethod().equals("HEAD")) pEx.getResponseBody().write(vBody);
      pEx.close();
    });
    vRemote.start();
    return vRemote;
  }

  /**
   * fillResDesc writes into a standard JSON handler whose result is serialized; when nothing is
   * written the result is null and serializes as null, as the unreachable case shows.
   */
  static String desc(ISvcRemoteContent pSvc, String pUrl) throws Exception {
    JsonStandardHandler vHandler = new JsonStandardHandler();
    pSvc.fillResDesc(pUrl, new JsonSerializerToHandler(vHandler));
    return JsonSerializer.stringify(vHandler.getResult());
  }

  @Test
  void describeRemoteResources(@TempDir Path pDir) throws Exception {
    HttpServer vRemote = startRemote();
    String vBase = "http://localhost:" + vRemote.getAddress().getPort();
    Files.writeString(pDir.resolve("universe.xml"), "<universe code='test' port='0'><service loader='eu.velvevo.core.service.remotecontent.SvcRemoteContentLoader' code='remoteContent' connectTimeoutMs='2000'>"
        + "<alias name='depot' url='" + vBase + "/'/></service></universe>");
    System.setProperty("scserver.port", "0");
    ScServer vSrv = ScServer.start(pDir.resolve("universe.xml"));
    try {
      ISvcRemoteContent vSvc = (ISvcRemoteContent) vSrv.getUniverse().getService("remoteContent");
      // depot:clip resolves against the alias URL, and the self-description is returned unchanged.
      assertEquals(CLIP, desc(vSvc, "depot:clip"));
      // Without a JSON self-description, the status and Content-Type of the HTTP answer describe
      // the resource.
      assertEquals("{\"status\":200,\"type\":\"image/png\"}", desc(vSvc, vBase + "/pic.png"));
      assertEquals("{\"status\":404}", desc(vSvc, vBase + "/gone"));
      // Unreachable: nothing is described.
      assertEquals("null", desc(vSvc, "http://localhost:1/x"));
      // The replace turns the alias into a full URL before getContent is called.
      try (InputStream vIn = vSvc.getContent("depot:pic.png".replace("depot:", vBase + "/"), true).newInputStream(false)) {
        assertEquals(3, vIn.readAllBytes().length);
      }
      // Opening a stream on a 404 resource throws.
      assertThrows(Exception.class, () -> vSvc.getContent(vBase + "/gone", true).newInputStream(false));
    } finally {
      vSrv.stop();
      vRemote.stop(0);
    }
  }
}
