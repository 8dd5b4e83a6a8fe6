/*
 * Exercises the services of the sample configuration through one server started for the whole
 * class: HTTP calls to the spell checker, a generic service and the assets service, plus direct
 * calls on the executor and HTTP client services taken from the universe. The server and the
 * temporary directory are static and shared by all tests, so the spell-checker test ends by
 * clearing its configuration, and the assets test writes its own files before reading them.
 */
package eu.velvevo.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.ServerTestBase;
import eu.velvevo.commons.initapp.ScServer;
import eu.velvevo.core.service.executor.SvcExecutor;
import eu.velvevo.core.service.httpclient.SvcHttpClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The services of the sample configuration, through the started server.
 */
public class CoreServicesTest extends ServerTestBase {
  /**
   * Static so that JUnit hands the same directory to the single server started in start(); the
   * saved spell-checker configuration and the asset files checked below live beneath it.
   */
  @TempDir
  static Path sDir;
  static ScServer sServer;

  @BeforeAll
  static void start() throws Exception {
    sServer = startServer(Path.of("src/test/resources/universe-core.xml"), sDir);
  }

  @AfterAll
  static void stop() {
    sServer.stop();
  }

  @Test
  void spellConfigureFetchAndRemove() throws Exception {
    String vSvc = "/s/spellchecker";
    // Before any Configure call, the service answers an empty dynConfLT object.
    assertEquals("{\"dynConfLT\":{}}", get(sServer, vSvc).body());
    HttpResponse<String> vResp = post(sServer, vSvc, "cdaction", "Configure", "param", "{\"endPoint\":\"http://localhost:8081/\",\"userName\":\"a b\",\"maxLength\":500}");
    assertEquals(200, vResp.statusCode());
    // The endpoint comes back without its trailing slash while the other keys keep their values,
    // and saving creates data/ltconf.json under the server's directory.
    assertEquals("{\"dynConfLT\":{\"endPoint\":\"http://localhost:8081\",\"userName\":\"a b\",\"maxLength\":500}}", get(sServer, vSvc + "?cdaction=FetchConfig").body());
    assertTrue(Files.exists(sDir.resolve("data/ltconf.json")));
    // The parenthesised form with quote-separated keys and values replaces the whole
    // configuration: userName and maxLength from the first call are no longer answered.
    post(sServer, vSvc, "cdaction", "Configure", "param", "(endPoint'http://h:1'dicts'x,y')");
    assertEquals("{\"dynConfLT\":{\"endPoint\":\"http://h:1\",\"dicts\":\"x,y\"}}", get(sServer, vSvc).body());
    // An empty parameter clears the configuration and deletes the saved file, restoring the state
    // the other tests expect.
    post(sServer, vSvc, "cdaction", "Configure", "param", "");
    assertEquals("{\"dynConfLT\":{}}", get(sServer, vSvc).body());
    assertFalse(Files.exists(sDir.resolve("data/ltconf.json")));
  }

  @Test
  void dialogErrors() throws Exception {
    // An unknown cdaction gives 400, Configure over GET gives 405, an undeclared service gives 404
    // and an unparsable JSON parameter gives 500.
    assertEquals(400, post(sServer, "/s/spellchecker", "cdaction", "Nope").statusCode());
    assertEquals(405, get(sServer, "/s/spellchecker?cdaction=Configure").statusCode());
    assertEquals(404, get(sServer, "/s/unknownSvc").statusCode());
    assertEquals(500, post(sServer, "/s/spellchecker", "cdaction", "Configure", "param", "{bad").statusCode());
  }

  @Test
  void genericServiceAnswersItsAttributes() throws Exception {
    assertEquals("{\"product\":\"SCserver\",\"mode\":\"test\"}", get(sServer, "/s/about").body());
  }

  @Test
  void executorLoadsJobDefs() {
    // The job definition echo comes from the configuration; its static properties keep markup as
    // plain text.
    SvcExecutor.JobDef vDef = ((SvcExecutor) sServer.getUniverse().getService("executor")).getJobDef("echo");
    assertEquals(StringBuilder.class, vDef.getJobClass());
    assertEquals("1", vDef.getExecOptions().get("retry"));
    assertEquals("<p a=\"1\">t</p>", vDef.getStaticProps().get("tpl"));
    assertEquals("v", vDef.getStaticProps().get("k"));
  }

  @Test
  void httpClientSendsBasicAuthToMatchingHosts() throws Exception {
    HttpServer vRemote = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    AtomicReference<String> vAuth = new AtomicReference<>();
    // The remote binds an ephemeral port, records the Authorization header of each request and
    // answers 204 with no body.
    vRemote.createContext("/", pEx -> {
      vAuth.set(pEx.getRequestHeaders().getFirst("Authorization"));
      pEx.sendResponseHeaders(204, -1);
      pEx.close();
    });
    vRemote.start();
    try {
      SvcHttpClient vSvc = (SvcHttpClient) sServer.getUniverse().getService("httpClient");
      URI vUri = URI.create("http://localhost:" + vRemote.getAddress().getPort() + "/x");
      assertEquals(204, vSvc.getHttpAccessFor(vUri).send(HttpRequest.newBuilder(vUri), HttpResponse.BodyHandlers.discarding()).statusCode());
      assertEquals("Basic dTpw", vAuth.get());
      URI vOther = URI.create("http://127.0.0.1:" + vRemote.getAddress().getPort() + "/x");
      vSvc.getHttpAccessFor(vOther).send(HttpRequest.newBuilder(vOther), HttpResponse.BodyHandlers.discarding());
      // The handler overwrote the recorded value with null, which shows no Authorization header
      // was sent.
      assertEquals(null, vAuth.get());
    } finally {
      vRemote.stop(0);
    }
  }

  @Test
  void assetsByLanguage() throws Exception {
    Files.createDirectories(sDir.resolve("assets/fr"));
    Files.writeString(sDir.resolve("assets/a.txt"), "A");
    Files.writeString(sDir.resolve("assets/fr/a.txt"), "A-fr");
    // A file under the language folder wins over the root one; an unknown language or no language
    // falls back to the root file.
    assertEquals("A-fr", get(sServer, "/s/assets/fr/a.txt").body());
    assertEquals("A", get(sServer, "/s/assets/de/a.txt").body());
    assertEquals("A", get(sServer, "/s/assets/a.txt").body());
    // A missing file and a path climbing out with .. both give 404.
    assertEquals(404, get(sServer, "/s/assets/fr/missing.txt").statusCode());
    assertEquals(404, get(sServer, "/s/assets/fr/../../universe.xml").statusCode());
  }
}
