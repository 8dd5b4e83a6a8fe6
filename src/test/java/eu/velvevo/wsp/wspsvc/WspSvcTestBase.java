/*
 * Starts servers from a conf under this test folder, each on a fresh temporary directory with
 * workspace "w" of type demo. It sends service calls as /s/<svc>?name=value& requests through one
 * shared HttpClient, and writes items through the wspsrc PutSrc call. It can poll a call until its
 * body passes a test. Its WsClient signs in over a websocket with Basic credentials and queues
 * each complete text message for send and next.
 */
package eu.velvevo.wsp.wspsvc;

import eu.velvevo.ServerTestBase;
import eu.velvevo.commons.initapp.ScServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** A server of wspsvc-universe.xml (or another conf beside it) with a workspace "w". */
public class WspSvcTestBase {
  /**
   * Shared by every HTTP call and by the websocket clients.
   */
  static final HttpClient sClient = HttpClient.newHttpClient();

  static ScServer start(String pConf) throws Exception {
    ScServer vSrv = ServerTestBase.startServer(Path.of("src/test/java/eu/velvevo/wsp/wspsvc/" + pConf), Files.createTempDirectory("wspsvc"));
    // The response is not checked; a failure here shows later, as calls on "w" failing.
    call(vSrv, false, "repos", null, "cdaction", "CreateWsp", "code", "w", "wspType", "{\"wspType\":{\"key\":\"demo\"}}");
    return vSrv;
  }

  /**
   * pParams is name, value pairs; only values are URL-encoded, and the URL keeps a trailing '&'.
   * With pGet true, pBody is ignored; a null pBody on POST sends no body.
   */
  static HttpResponse<String> call(ScServer pSrv, boolean pGet, String pSvc, String pBody, String... pParams) throws Exception {
    StringBuilder vUrl = new StringBuilder("http://localhost:" + pSrv.getPort() + "/s/" + pSvc + "?");
    for (int i = 0; i < pParams.length; i += 2) {
      vUrl.append(pParams[i]).append('=').append(URLEncoder.encode(pParams[i + 1], StandardCharsets.UTF_8)).append('&');
    }
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(vUrl.toString()));
    vReq = pGet ? vReq.GET() : vReq.POST(pBody != null ? HttpRequest.BodyPublishers.ofString(pBody) : HttpRequest.BodyPublishers.noBody());
    return sClient.send(vReq.build(), HttpResponse.BodyHandlers.ofString());
  }

  static HttpResponse<String> put(ScServer pSrv, String pUri, String pBody) throws Exception {
    return call(pSrv, false, "wspsrc", pBody, "cdaction", "PutSrc", "param", "w", "refUri", pUri);
  }

  /** Calls until the body passes pTest (at most 10 s); returns the last body. */
  static String await(ScServer pSrv, Predicate<String> pTest, String pSvc, String... pParams) throws Exception {
    String vBody = null;
    // Up to 200 tries 50 ms apart: about 10 s plus the time of the calls.
    for (int i = 0; i < 200; i++) {
      vBody = call(pSrv, true, pSvc, null, pParams).body();
      if (pTest.test(vBody)) return vBody;
      Thread.sleep(50);
    }
    return vBody;
  }

  /** A websocket client keeping the messages it gets. */
  static class WsClient implements WebSocket.Listener {
    final LinkedBlockingQueue<String> fMsgs = new LinkedBlockingQueue<>();
    /**
     * Holds fragments of a message until the one marked last arrives; only then is the whole text
     * queued.
     */
    final StringBuilder fBuf = new StringBuilder();
    WebSocket fWs;

    WsClient(ScServer pSrv, String pClId, String pCred) throws Exception {
      // Sends the server's own origin and "account:password" as Basic credentials; the clId goes
      // in the query. The build waits at most 10 s.
      fWs = sClient.newWebSocketBuilder().header("Origin", "http://localhost:" + pSrv.getPort())
          .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pCred.getBytes(StandardCharsets.UTF_8)))
          .buildAsync(URI.create("ws://localhost:" + pSrv.getPort() + "/ws?clId=" + pClId), this).get(10, TimeUnit.SECONDS);
    }

    public CompletionStage<?> onText(WebSocket pWs, CharSequence pData, boolean pLast) {
      fBuf.append(pData);
      if (pLast) {
        fMsgs.add(fBuf.toString());
        fBuf.setLength(0);
      }
      // Asks for the next message; without it the listener would receive no more.
      pWs.request(1);
      return null;
    }

    /**
     * Waits until the text is sent, then returns the first message queued. That may be something
     * other than the answer to this message, if it arrived first.
     */
    String send(String pMsg) throws Exception {
      fWs.sendText(pMsg, true).get();
      return next();
    }

    String next() throws Exception {
      // Returns null when no message comes within 10 s.
      return fMsgs.poll(10, TimeUnit.SECONDS);
    }
  }
}
