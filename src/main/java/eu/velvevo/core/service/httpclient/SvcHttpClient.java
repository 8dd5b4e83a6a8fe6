/*
 * Serves HTTP access per target URI: getHttpAccessFor walks the registered providers in order and
 * returns the first whose URI filter matches, falling back to the service itself. Each provider
 * builds its own HttpClient lazily from a configured builder, while the fallback uses one
 * process-wide default client. All clients built here run on one shared cached pool of daemon
 * threads. Both send paths retry once when an IOException message mentions GOAWAY.
 */
package eu.velvevo.core.service.httpclient;

import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SvcHttpClient extends SvcBase implements ISvcHttpClient, IHttpAccess {
  /**
   * Providers are tested in the order they were added, so an earlier broad filter hides later
   * ones.
   */
  protected List<HttpAccess> fProviders = new ArrayList<>();
  
  protected static volatile HttpClient sDefault;
  
  protected static HttpClient getDefaultHttpClient() {
    // Lazy init without locking: the volatile is read once into a local and rechecked before
    // publishing. Two threads racing here may each build a client, but a thread that finds one
    // already published returns that one instead of its own.
    HttpClient vHttpClient = sDefault;
    if (vHttpClient == null) {
      vHttpClient = HttpClient.newBuilder().executor(getExecutors()).build();
      if (sDefault != null) return sDefault;
      sDefault = vHttpClient;
    }
    return vHttpClient;
  }
  
  protected static volatile ExecutorService sExecutors;
  
  protected static ExecutorService getExecutors() {
    ExecutorService vExecutors = sExecutors;
    if (vExecutors == null) {
      vExecutors = Executors.newCachedThreadPool(new ThreadFactory() {
        protected AtomicInteger fNextId = new AtomicInteger();
        
        @Override
        public Thread newThread(Runnable pRunner) {
          // Threads are named SvcHttpClient-0, SvcHttpClient-1 and so on; a stack size of 0 leaves
          // the size to the JVM, and thread-locals are not inherited from the creating thread.
          Thread vThread = new Thread(null, pRunner, "SvcHttpClient-"+fNextId.getAndIncrement(), 0, false);
          // Daemon threads do not keep the JVM from exiting.
          vThread.setDaemon(true);
          return vThread;
        }
      });
      // Same publish-once pattern as getDefaultHttpClient.
      if (sExecutors != null) return sExecutors;
      sExecutors = vExecutors;
    }
    return vExecutors;
  }
  
  public static class HttpAccess implements IHttpAccess {
    protected IPredicate<URI> fUriFilter;
    protected HttpClient.Builder fBuilder;
    protected volatile HttpClient fHttpClient;
    
    public HttpAccess(IPredicate<URI> pUriFilter, HttpClient.Builder pBuilder) {
      super();
      fUriFilter = pUriFilter;
      fBuilder = pBuilder;
    }
    
    public boolean match(URI pUri) {
      return fUriFilter.match(pUri);
    }
    
    @Override
    public HttpClient getHttpClient() {
      HttpClient vHttpClient = fHttpClient;
      if (vHttpClient == null) {
        // Setting the executor changes the stored builder itself before the build; the client is
        // built on first use, not at construction.
        vHttpClient = fBuilder.executor(getExecutors()).build();
        if (fHttpClient != null) return fHttpClient;
        fHttpClient = vHttpClient;
      }
      return vHttpClient;
    }
    
    @Override
    public HttpRequest.Builder enrichRequest(HttpRequest.Builder pRequest) {
      return pRequest;
    }
    
    @Override
    public <T> HttpResponse<T> send(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler) throws IOException, InterruptedException {
      try {
        return getHttpClient().send(enrichRequest(pRequest).build(), pResponseBodyHandler);
      } catch (IOException e) {
        // Only one retry is made: a second failure, or any IOException without GOAWAY in its
        // message, propagates to the caller. The request is rebuilt and re-enriched for the retry.
        if (e.getMessage() != null && e.getMessage().contains("GOAWAY")) {
          // Retry once when the server closed the HTTP/2 connection
          return getHttpClient().send(enrichRequest(pRequest).build(), pResponseBodyHandler);
        } else {
          throw e;
        }
      }
    }
    
    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler) {
      return getHttpClient().sendAsync(enrichRequest(pRequest).build(), pResponseBodyHandler);
    }
    
    @Override
    public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler, HttpResponse.PushPromiseHandler<T> pPushPromiseHandler) {
      return getHttpClient().sendAsync(enrichRequest(pRequest).build(), pResponseBodyHandler, pPushPromiseHandler);
    }
    
    @Override
    public WebSocket.Builder newWebSocketBuilder() {
      return getHttpClient().newWebSocketBuilder();
    }
    
  }
  
  public static class HttpAccessAuth extends HttpAccess {
    protected String fAuth;
    
    public HttpAccessAuth(IPredicate<URI> pUriFilter, HttpClient.Builder pBuilder, String pAuth) {
      super(pUriFilter, pBuilder);
      fAuth = pAuth;
    }
    
    @Override
    public HttpRequest.Builder enrichRequest(HttpRequest.Builder pRequest) {
      // setHeader replaces any Authorization header already on the builder, so re-enriching on a
      // retry does not duplicate it.
      pRequest.setHeader("Authorization", fAuth);
      return pRequest;
    }
    
    @Override
    public WebSocket.Builder newWebSocketBuilder() {
      WebSocket.Builder vWsBuilder = getHttpClient().newWebSocketBuilder();
      // The same Authorization value is added to the WebSocket opening handshake.
      vWsBuilder.header("Authorization", fAuth);
      return vWsBuilder;
    }
  }
  
  @Override
  public IHttpAccess getHttpAccessFor(URI pUri) {
    for (HttpAccess vSelector: fProviders) {
      // The first match wins; a URI matched by no provider gets this service and the default
      // client.
      if (vSelector.match(pUri)) return vSelector;
    }
    return this;
  }
  
  @Override
  public HttpRequest.Builder enrichRequest(HttpRequest.Builder pRequest) {
    return pRequest;
  }
  
  @Override
  public <T> HttpResponse<T> send(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler) throws IOException, InterruptedException {
    try {
      return getDefaultHttpClient().send(pRequest.build(), pResponseBodyHandler);
    } catch (IOException e) {
      if (e.getMessage() != null && e.getMessage().contains("GOAWAY")) {
        // Retry once when the server closed the HTTP/2 connection
        return getDefaultHttpClient().send(pRequest.build(), pResponseBodyHandler);
      } else {
        throw e;
      }
    }
  }
  
  @Override
  public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler) {
    return getDefaultHttpClient().sendAsync(pRequest.build(), pResponseBodyHandler);
  }
  
  @Override
  public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest.Builder pRequest, HttpResponse.BodyHandler<T> pResponseBodyHandler, HttpResponse.PushPromiseHandler<T> pPushPromiseHandler) {
    return getDefaultHttpClient().sendAsync(pRequest.build(), pResponseBodyHandler, pPushPromiseHandler);
  }
  
  @Override
  public WebSocket.Builder newWebSocketBuilder() {
    return getDefaultHttpClient().newWebSocketBuilder();
  }
  
  @Override
  public HttpClient getHttpClient() {
    return getDefaultHttpClient();
  }
  
  @Override
  public ISvcDialog newDialog() {
    return null;
  }
  
  public void addHttpClientProv(HttpAccess pProv) {
    fProviders.add(pProv);
  }
  
}
