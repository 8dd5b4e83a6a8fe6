/*
 * Starts a server from a test configuration with a websocket frame, registers an echo handler on
 * it, and drives it with JDK websocket clients. A message is routed to its handler, which answers
 * with the reqId and the signed-in account. An unknown service or a missing permission comes back
 * as an error message. A refused origin fails the handshake, and a wrong password ends the session
 * with code 1008. Maintenance closes only the clients lacking the permission, and shutdown closes
 * the rest with 1001.
 */
package eu.velvevo.core.execframe.websocket;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.initapp.ScServer;
import eu.velvevo.commons.security.Permission;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The websocket frame through a JDK websocket client against the started server. */
class ExecFrameWebSocketTest {
  static final Permission PERM_echo = new Permission("WsTest.Echo");

  /**
   * Gathers each complete text message into fMsgs, joining fragments in fBuf until the last one
   * arrives, and completes fClosed with the close code.
   */
  static class Client implements WebSocket.Listener {
    final LinkedBlockingQueue<String> fMsgs = new LinkedBlockingQueue<>();
    final CompletableFuture<Integer> fClosed = new CompletableFuture<>();
    final StringBuilder fBuf = new StringBuilder();

    public CompletionStage<?> onText(WebSocket pWs, CharSequence pData, boolean pLast) {
      fBuf.append(pData);
      if (pLast) {
        fMsgs.add(fBuf.toString());
        fBuf.setLength(0);
      }
      // The JDK client delivers a further message only after request is called; without this call
      // no later onText would arrive.
      pWs.request(1);
      // Returning null lets the client reuse pData at once, which is fine because its characters
      // are already appended to fBuf.
      return null;
    }

    public CompletionStage<?> onClose(WebSocket pWs, int pCode, String pReason) {
      fClosed.complete(pCode);
      return null;
    }
  }

  static WebSocket connect(int pPort, String pClId, String pOrigin, String pCred, Client pClient) throws Exception {
    WebSocket.Builder vB = HttpClient.newHttpClient().newWebSocketBuilder().header("Origin", pOrigin);
    if (pCred != null) vB.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(pCred.getBytes(StandardCharsets.UTF_8)));
    // The clId query parameter carries the client id that getEndPointByRemoteId looks up below.
    // The handshake waits at most 10 seconds.
    return vB.buildAsync(URI.create("ws://localhost:" + pPort + "/ws?clId=" + pClId), pClient).get(10, TimeUnit.SECONDS);
  }

  @Test
  void messagesRoutedOriginsAndSignIn() throws Exception {
    System.setProperty("scserver.port", "0");
    ScServer vServer = ScServer.start(Path.of("src/test/java/eu/velvevo/core/execframe/websocket/ws-universe.xml"));
    try {
      ExecFrameWebSocket vFrame = (ExecFrameWebSocket) vServer.getExecFrame("ws");
      // The handler answers on behalf of the signed-in user, whose roles must grant the permission.
      vFrame.setJsonMsgHandler("echo", (pMsg, pEndPoint, pUser) -> {
        vServer.getUniverse().checkPermission(PERM_echo);
        pEndPoint.sendMsgNow(JsonSerializer.stringify(Map.of("svc", "echo", "reqId", pMsg.get("reqId"), "msg", pUser.getAccount() + ":" + pMsg.get("msg"))));
      });
      int vPort = vServer.getPort();

      Client vAlice = new Client();
      WebSocket vWs = connect(vPort, "c1", "http://good.example", "alice:secret", vAlice);
      vWs.sendText("{\"svc\":\"echo\",\"reqId\":1,\"msg\":\"hi\"}", true).get();
      // poll waits up to 10 seconds for the handler's answer, then the JSON text is parsed into a
      // map.
      Map<?, ?> vAnswer = (Map<?, ?>) new JsonParser().parseValue(vAlice.fMsgs.poll(10, TimeUnit.SECONDS));
      assertEquals("alice:hi", vAnswer.get("msg"));
      assertEquals(1, ((Number) vAnswer.get("reqId")).intValue());
      assertEquals(vFrame.getEndPointByRemoteId("c1").getAccount(), "alice");
      vWs.sendText("{\"svc\":\"nope\",\"reqId\":2}", true).get();
      assertTrue(vAlice.fMsgs.poll(10, TimeUnit.SECONDS).contains("\"error\":\"No websocket handler for service 'nope'.\""));

      // A user whose roles lack the permission gets the handler's refusal as an error.
      Client vBob = new Client();
      // Bob's origin is the server's own host and port and his message gets an answer, so the
      // handshake passed and the refusal comes from checkPermission in the handler.
      connect(vPort, "c2", "http://localhost:" + vPort, "bob:pw", vBob).sendText("{\"svc\":\"echo\",\"reqId\":3}", true).get();
      assertTrue(vBob.fMsgs.poll(10, TimeUnit.SECONDS).contains("\"error\":\"Permission denied: WsTest.Echo\""));

      // Refused origin: the handshake fails.
      ExecutionException vE = assertThrows(ExecutionException.class, () -> connect(vPort, "c3", "http://evil.example", "alice:secret", new Client()));
      assertInstanceOf(WebSocketHandshakeException.class, vE.getCause());
      // Wrong password: the session is closed as a policy violation.
      Client vBad = new Client();
      // connect returns normally here: the handshake succeeds and the wrong credentials end the
      // session afterwards.
      connect(vPort, "c4", "http://good.example", "alice:wrong", vBad);
      assertEquals(1008, vBad.fClosed.get(10, TimeUnit.SECONDS));

      // Maintenance closes the clients whose roles lack the permission.
      vFrame.closeAllForMaintenance(PERM_echo);
      assertEquals(1001, vBob.fClosed.get(10, TimeUnit.SECONDS));
      // Alice's echo succeeded, so her roles hold the permission and maintenance leaves her
      // connected.
      assertFalse(vAlice.fClosed.isDone());
      // Shutdown closes the connected clients.
      vServer.stop();
      assertEquals(1001, vAlice.fClosed.get(10, TimeUnit.SECONDS));
    } finally {
      // Stops the server when an assertion fails first; after a normal run this is a second call
      // to stop.
      vServer.stop();
    }
  }
}
