/*
 * Each test first posts Configure through the started server and then fetches the service object
 * to call spellcheck directly, so the last configuration posted decides the endpoint and
 * maxLength. LanguageTool accepts at most 40 characters per anonymous request. Failures are
 * produced with no configuration, an unknown language, a local server answering 403 or 429, and a
 * port with no server.
 */
package eu.velvevo.core.service.spellcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.ServerTestBase;
import eu.velvevo.commons.initapp.ScServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.languagetool.server.HTTPServer;
import org.languagetool.server.HTTPServerConfig;

/**
 * Spell check against a real LanguageTool server on localhost, configured through the Configure
 * cdAction of the started server.
 */
public class SpellCheckTest extends ServerTestBase {
  @TempDir
  static Path sDir;
  static ScServer sServer;
  static HTTPServer sLT;
  static int sLTPort;

  @BeforeAll
  static void start() throws Exception {
    // The port is kept so that each test can build the endpoint URL.
    sLTPort = freePort();
    HTTPServerConfig vLTConf = new HTTPServerConfig(sLTPort);
    // Longer texts are refused: a request over the configured maxLength fails.
    vLTConf.setMaxTextLengthAnonymous(40);
    sLT = new HTTPServer(vLTConf);
    // The LanguageTool server is running before the server under test starts.
    sLT.run();
    sServer = startServer(Path.of("src/test/resources/universe-core.xml"), sDir);
  }

  @AfterAll
  static void stop() {
    sServer.stop();
    sLT.stop();
  }

  /**
   * The lambda implements the single method of ISpellPara, the paragraph text.
   */
  static ISpellPara para(String pText) {
    return () -> pText;
  }

  SvcSpellLT configure(String pEndPoint, String pMaxLength) throws Exception {
    post(sServer, "/s/spellchecker", "cdaction", "Configure", "param", pEndPoint == null ? "" : "(endPoint'" + pEndPoint + "'" + (pMaxLength != null ? "maxLength'" + pMaxLength + "'" : "") + ")");
    return (SvcSpellLT) sServer.getUniverse().getService("spellchecker");
  }

  @Test
  void spellcheckParagraphs() throws Exception {
    // The two paragraphs pass maxLength together: one request each.
    SvcSpellLT vSvc = configure("http://localhost:" + sLTPort, "40");
    // The paragraphs have 19 and 30 characters, each within 40, but 49 together.
    List<ISpellPara> vParas = List.of(para("This is a sentense."), para("We wrote a speling error here."));
    ISpellResult vResult = vSvc.spellcheck(vParas, "en-US");
    assertNull(vResult.getFailure());
    assertEquals("en-US", vResult.getDetectedLang());
    // Each match gives its paragraph and an offset and length into that paragraph's text; the
    // misspelt terms are cut out that way.
    List<String> vTerms = vResult.stream().map(e -> e.getPara().getParaText().subSequence(e.getOffset(), e.getOffset() + e.getLength()).toString()).collect(Collectors.toList());
    assertEquals(List.of("sentense", "speling"), vTerms);
    // The match refers to the same paragraph object that was passed in, not a copy.
    assertTrue(vResult.get(1).getPara() == vParas.get(1) && vResult.get(1).getReplacements().contains("spelling"));
    assertEquals("misspelling", vResult.get(0).getSpellType());
  }

  @Test
  void longParagraphIsCut() throws Exception {
    // The 28-character paragraph is over maxLength 12, so the result flags maxBodyReached and
    // holds no matches.
    SvcSpellLT vSvc = configure("http://localhost:" + sLTPort, "12");
    ISpellResult vResult = vSvc.spellcheck(List.of(para("Fine words, then a sentense.")), "en-US");
    assertTrue(vResult.getMaxBodyReached());
    assertTrue(vResult.isEmpty());
  }

  @Test
  void failures() throws Exception {
    SvcSpellLT vSvc = configure(null, null);
    assertEquals(ESpellFailure.serviceNotConfigured, vSvc.spellcheck(List.of(para("x")), "en-US").getFailure());
    vSvc = configure("http://localhost:" + sLTPort, null);
    // xx-XX is not a language the LanguageTool server knows.
    assertEquals(ESpellFailure.langUnavailable, vSvc.spellcheck(List.of(para("x")), "xx-XX").getFailure());
    HttpServer vRefusing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    vRefusing.createContext("/", pEx -> {
      // Paths under /quota get 429 and all others get 403, so a single server yields two failures
      // depending on the configured endpoint path.
      pEx.sendResponseHeaders(pEx.getRequestURI().getPath().startsWith("/quota") ? 429 : 403, -1);
      pEx.close();
    });
    vRefusing.start();
    try {
      int vPort = vRefusing.getAddress().getPort();
      // 403 maps to authFailed and 429 maps to quotaReached.
      assertEquals(ESpellFailure.authFailed, configure("http://localhost:" + vPort, null).spellcheck(List.of(para("x")), "en").getFailure());
      assertEquals(ESpellFailure.quotaReached, configure("http://localhost:" + vPort + "/quota", null).spellcheck(List.of(para("x")), "en").getFailure());
    } finally {
      vRefusing.stop(0);
    }
    // No server is started on this port, so the connection fails with serviceUnavailable.
    int vClosedPort = freePort();
    vSvc = configure("http://localhost:" + vClosedPort, null);
    assertEquals(ESpellFailure.serviceUnavailable, vSvc.spellcheck(List.of(para("x")), "en").getFailure());
  }
}
