/*
 * Common contract for sending requests and opening WebSockets through a chosen HttpClient, with
 * enrichRequest as the hook for adding per-target settings, such as headers, to a request builder.
 */
package eu.velvevo.core.service.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public interface IHttpAccess {
  /**
   * Shared body handlers, static and final as interface fields: asString decodes the body as
   * UTF-8, and asInputStream reads it through an 8192-byte buffer.
   */
  HttpResponse.BodyHandler<String> asString = HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8);
  HttpResponse.BodyHandler<InputStream> asInputStream = HttpResponse.BodyHandlers.buffering(HttpResponse.BodyHandlers.ofInputStream(),8192);
  
  HttpRequest.Builder enrichRequest(HttpRequest.Builder pRequest);
  
  <T> HttpResponse<T> send(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler) throws IOException, InterruptedException;

  <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest.Builder pRequest,HttpResponse.BodyHandler<T> pResponseBodyHandler);

  <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler, HttpResponse.PushPromiseHandler<T> pPushPromiseHandler);
  
  WebSocket.Builder newWebSocketBuilder();
  
  HttpClient getHttpClient();
}
