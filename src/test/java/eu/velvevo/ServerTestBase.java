/*
 * Helpers for server tests. startServer copies a configuration into a folder as universe.xml and
 * starts a server from the copy with the port property set to 0. get and post send requests to
 * that server's port on localhost through one shared client and return the bodies as strings.
 */
package eu.velvevo;

import eu.velvevo.commons.initapp.ScServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts a server on a free port from a copy of a configuration in a temporary folder.
 */
public class ServerTestBase {
  protected static final HttpClient sClient = HttpClient.newHttpClient();

  public static ScServer startServer(Path pConf, Path pDir) throws Exception {
    Path vConf = pDir.resolve("universe.xml");
    // Files.copy throws if universe.xml already exists in pDir, so each call needs a fresh folder.
    Files.copy(pConf, vConf);
    System.setProperty("scserver.port", "0");
    return ScServer.start(vConf);
  }

  /** A port that no one listens on at the time of the call. */
  public static int freePort() throws IOException {
    try (ServerSocket vSocket = new ServerSocket(0)) {
      // The socket closes on return, which releases the port; another process may take it before
      // it is used.
      return vSocket.getLocalPort();
    }
  }

  public static HttpResponse<String> get(ScServer pServer, String pPathAndQuery) throws Exception {
    return sClient.send(HttpRequest.newBuilder(URI.create("http://localhost:" + pServer.getPort() + pPathAndQuery)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /** POSTs a form of name/value pairs. */
  public static HttpResponse<String> post(ScServer pServer, String pPath, String... pForm) throws Exception {
    StringBuilder vBody = new StringBuilder();
    // pForm must hold an even number of items: names alternating with values. Only the values are
    // URL-encoded, so the pair "q", "a b" is sent as q=a+b.
    for (int i = 0; i < pForm.length; i += 2) {
      if (vBody.length() > 0) vBody.append('&');
      vBody.append(pForm[i]).append('=').append(URLEncoder.encode(pForm[i + 1], StandardCharsets.UTF_8));
    }
    return sClient.send(HttpRequest.newBuilder(URI.create("http://localhost:" + pServer.getPort() + pPath))
        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(vBody.toString())).build(), HttpResponse.BodyHandlers.ofString());
  }
}
