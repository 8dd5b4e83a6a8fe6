/*
 * Starts a full server in-process on a folder and sends HTTP calls to its services for tests. The
 * constructor writes universe.xml from CONF, with any extra elements inserted, and starts ScServer
 * on it. Each call builds the URL from the server's actual port, the service code and name/value
 * pairs, then sends a GET or a POST with the client. close only stops the server and leaves the
 * folder, so a new instance can be started on the same data.
 */
package eu.velvevo.wsp;

import eu.velvevo.commons.initapp.ScServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** A server started on a free port with a repository in a temporary folder. */
public class WspTestServer implements AutoCloseable {
  /**
   * Declares only the account ann. wspsrc, genProps and adminWsp reach the repository by its code
   * "repos", which in turn names packs as packsSvc. The final %s puts pMoreElements inside
   * <universe>.
   */
  static final String CONF = "<universe code='test' port='0'><user account='ann' password='ann'/>"
      + "<execFrame class='eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet' code='http' publicRootUrl='http://localhost' servletMapping='/s'/>"
      + "<service loader='eu.velvevo.wsp.repos.SvcRepositoryLoader' code='repos' packsSvc='packs'><fsWspProvider folder='wsp'/></service>"
      + "<service loader='eu.velvevo.wsp.service.wspsrc.SvcWspSrcLoader' code='wspsrc'><repository code='repos'/></service>"
      + "<service loader='eu.velvevo.wsp.service.genpropsstored.SvcGenPropsStoredLoader' code='genProps' folder='genprops'><repository code='repos'/></service>"
      + "<service loader='eu.velvevo.wsp.service.adminwsp.SvcAdminWspLoader' code='adminWsp'><repository code='repos'/></service>"
      + "<service loader='eu.velvevo.wsp.pack.impl.SvcPackMgrLoader' code='packs' folder='packs'/>"
      + "%s</universe>";

  final Path fDir;
  final ScServer fServer;
  final HttpClient fClient = HttpClient.newHttpClient();

  public WspTestServer() throws Exception {
    this(Files.createTempDirectory("wsptest"), "");
  }

  /** A server on the data of pDir (kept from a former server). */
  public WspTestServer(Path pDir) throws Exception {
    this(pDir, "");
  }

  /** A server with more elements in its universe (services...). */
  public WspTestServer(String pMoreElements) throws Exception {
    this(Files.createTempDirectory("wsptest"), pMoreElements);
  }

  public WspTestServer(Path pDir, String pMoreElements) throws Exception {
    fDir = pDir;
    // Overwrites any universe.xml already in pDir: a reused folder keeps its data but takes the
    // new configuration.
    Files.writeString(fDir.resolve("universe.xml"), String.format(CONF, pMoreElements));
    // The property applies to the whole JVM and must be set before start; the real port is read
    // back later with getPort.
    System.setProperty("scserver.port", "0");
    fServer = ScServer.start(fDir.resolve("universe.xml"));
  }

  /** Calls /s/svc?params with POST (or GET when pGet), the body as request body when not null. */
  public HttpResponse<String> call(boolean pGet, String pSvc, String pBody, String... pParams) throws Exception {
    // A null pBody maps to a null publisher, which the other overload turns into an empty POST
    // body.
    return call(pGet, pSvc, pBody != null ? HttpRequest.BodyPublishers.ofString(pBody) : null, pParams);
  }

  public HttpResponse<String> call(boolean pGet, String pSvc, HttpRequest.BodyPublisher pBody, String... pParams) throws Exception {
    StringBuilder vUrl = new StringBuilder("http://localhost:" + fServer.getPort() + "/s/" + pSvc + "?");
    // pParams alternate name and value. Only values are URL-encoded, and a trailing & is left. For
    // example, ("param","w","refUri","/f/a.xml") gives ?param=w&refUri=%2Ff%2Fa.xml&. An odd count
    // throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pParams.length; i += 2) {
      vUrl.append(pParams[i]).append('=').append(URLEncoder.encode(pParams[i + 1], StandardCharsets.UTF_8)).append('&');
    }
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(vUrl.toString()));
    // A GET sends no body even when pBody is given.
    vReq = pGet ? vReq.GET() : vReq.POST(pBody != null ? pBody : HttpRequest.BodyPublishers.noBody());
    return fClient.send(vReq.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** The URL of a call to the service pSvc with the params. */
  public String url(String pSvc, String... pParams) {
    StringBuilder vUrl = new StringBuilder("http://localhost:" + fServer.getPort() + "/s/" + pSvc + "?");
    for (int i = 0; i < pParams.length; i += 2) {
      vUrl.append(pParams[i]).append('=').append(URLEncoder.encode(pParams[i + 1], StandardCharsets.UTF_8)).append('&');
    }
    return vUrl.toString();
  }

  /** Calls with the bytes as body (POST), or GET when null, and answers the bytes. */
  public HttpResponse<byte[]> callBytes(byte[] pBody, String pSvc, String... pParams) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(url(pSvc, pParams)));
    // The bytes go as application/octet-stream, and the answer is read as bytes rather than text.
    vReq = pBody == null ? vReq.GET() : vReq.header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers.ofByteArray(pBody));
    return fClient.send(vReq.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  public HttpResponse<String> post(String pSvc, String... pParams) throws Exception {
    // The cast selects the String overload, since a bare null would match both call methods.
    return call(false, pSvc, (String) null, pParams);
  }

  public HttpResponse<String> get(String pSvc, String... pParams) throws Exception {
    return call(true, pSvc, (String) null, pParams);
  }

  @Override
  public void close() {
    fServer.stop();
  }
}
