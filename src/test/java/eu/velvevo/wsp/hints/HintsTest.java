/*
 * Checks the hints service of one server against a LanguageTool HTTP server started on localhost
 * at a free port. The universe is read from hints-universe.xml with LT_PORT replaced by that port
 * and runs in a JUnit temp folder. start creates "w", with the option notes, and "bare", without
 * it, and stores fruit.xml and orange for later items to reference. Tests store items with putSrc,
 * ask hints with hints and match fragments of the JSON answer. In that answer, "start" is a path
 * of child indexes from the root, with an attribute name as its last step.
 */
package eu.velvevo.wsp.hints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.ServerTestBase;
import eu.velvevo.commons.initapp.ScServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.languagetool.server.HTTPServer;
import org.languagetool.server.HTTPServerConfig;

/**
 * Hints of items through the hints service: spell hints from a real LanguageTool server on
 * localhost, schema hints from a configured builder, and the failures.
 */
public class HintsTest extends ServerTestBase {
  @TempDir
  static Path sDir;
  static ScServer sServer;
  static HTTPServer sLT;
  static int sLTPort;

  @BeforeAll
  static void start() throws Exception {
    sLTPort = freePort();
    sLT = new HTTPServer(new HTTPServerConfig(sLTPort));
    // Runs before the hints universe starts, because that universe is configured with this port.
    sLT.run();
    Path vConf = sDir.resolve("conf.xml");
    // Replaces every LT_PORT token of the file with the real port.
    Files.writeString(vConf, Files.readString(Path.of("src/test/java/eu/velvevo/wsp/hints/hints-universe.xml")).replace("LT_PORT", String.valueOf(sLTPort)));
    sServer = startServer(vConf, sDir);
    // Both workspaces share the type doc; only "w" has the notes option, which spellHints compares
    // against "bare".
    assertEquals(200, post(sServer, "/s/repos", "cdaction", "CreateWsp", "code", "w", "wspType", "{\"wspType\":{\"key\":\"doc\"},\"wspOptions\":[{\"key\":\"notes\"}]}").statusCode());
    assertEquals(200, post(sServer, "/s/repos", "cdaction", "CreateWsp", "code", "bare", "wspType", "{\"wspType\":{\"key\":\"doc\"}}").statusCode());
    putSrc("w", "/fruit.xml", "<doc><title>apple</title></doc>");
    putSrc("w", "/orange", "-");
  }

  @AfterAll
  static void stop() {
    sServer.stop();
    sLT.stop();
  }

  static void putSrc(String pWsp, String pUri, String pContent) throws Exception {
    // Only the item URI is encoded, while pWsp goes into the URL as it is. Any write that does not
    // answer 200 fails the calling test.
    String vUrl = "http://localhost:" + sServer.getPort() + "/s/wspsrc?cdaction=PutSrc&param=" + pWsp + "&refUri=" + URLEncoder.encode(pUri, StandardCharsets.UTF_8);
    assertEquals(200, sClient.send(HttpRequest.newBuilder(URI.create(vUrl)).POST(HttpRequest.BodyPublishers.ofString(pContent)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
  }

  static HttpResponse<String> hints(String pWsp, String pRefUri, String pFamilies) throws Exception {
    // With null families the families param is left out entirely.
    return pFamilies == null ? post(sServer, "/s/hints", "cdaction", "BuildHints", "param", pWsp, "refUri", pRefUri)
        : post(sServer, "/s/hints", "cdaction", "BuildHints", "param", pWsp, "refUri", pRefUri, "families", pFamilies);
  }

  @Test
  void spellHints() throws Exception {
    putSrc("w", "/a.xml", "<doc xmlns:sc='http://www.utc.fr/ics/scenari/v3/core' title='A titel'>"
        + "<p>This is a sentense.</p>"
        + "<section>We wrote a <em>speling</em> error.</section>"
        + "<code><p>Ths is not chcked.</p></code>"
        + "<note>Anothr note.</note>"
        + "<p hintIgnore=\"spell='sentense'\">A sentense.</p>"
        + "<section>I ate a <ref role='x' sc:refUri='/fruit.xml'/> today.</section>"
        + "<section>I ate a <ref role='f' sc:refUri='/orange'/> today.</section>"
        + "<section>We wrote sp<em>eling here</em>.</section>"
        + "</doc>");
    // Children of the root: p 0, section 1, code 2, note 3, p 4, then sections 5 to 7. So
    // [0,1,1,0] is the text inside em, the second child of section 1, and [0,"title"] is the
    // root's title attribute.
    HttpResponse<String> vResp = hints("w", "/a.xml", "spell");
    assertEquals(200, vResp.statusCode(), vResp.body());
    String vBody = vResp.body();
    assertTrue(vBody.contains("\"type\":\"hintListAnnot\",\"metas\":{\"families\":{\"spell\":"), vBody);
    // A text, an inline element, an attribute and the option's "note" paragraph.
    assertTrue(vBody.contains("{\"type\":\"hintAnnot\",\"start\":[0,0,0],\"hintId\":"), vBody);
    assertTrue(vBody.contains("\"term\":\"sentense\""), vBody);
    assertTrue(vBody.contains("\"start\":[0,1,1,0]") && vBody.contains("\"term\":\"speling\""), vBody);
    assertTrue(vBody.contains("\"start\":[0,\"title\"]") && vBody.contains("\"term\":\"titel\""), vBody);
    assertTrue(vBody.contains("\"term\":\"Anothr\""), vBody);
    // Excluded paragraph.
    assertFalse(vBody.contains("Ths"), vBody);
    // The ignored term.
    assertTrue(vBody.contains("\"start\":[0,4,0],") && vBody.contains("\"ignore\":true"), vBody);
    // The text of the referenced items (by XPath and by field) ends the paragraph: "a apple", "a orange".
    assertTrue(vBody.contains("\"start\":[0,5,0]") && vBody.contains("\"start\":[0,6,0]"), vBody);
    // A term over two text nodes: one group hint with a member per node, the last over the term's tail.
    assertTrue(vBody.contains("\"start\":[0,7,0],") && vBody.contains("\"term\":\"speling\",\"repl\":[\"spelling\"")
        && vBody.contains("\"members\":[{\"start\":[0,7,0],\"offset\":9,\"len\":2},{\"start\":[0,7,1,0],\"offset\":0,\"len\":5}]"), vBody);
    // Only spell was asked, so no schema hint appears.
    assertFalse(vBody.contains("\"schema\""), vBody);

    // Without the option, "note" is no paragraph.
    putSrc("bare", "/a.xml", "<doc><note>Anothr note.</note><p>Anothr.</p></doc>");
    vBody = hints("bare", "/a.xml", "spell").body();
    // In "bare" the note text at [0,0,0] gets no hint; only the p text at [0,1,0] does.
    assertTrue(vBody.contains("\"start\":[0,1,0]") && !vBody.contains("\"start\":[0,0,0]"), vBody);
  }

  @Test
  void schemaHints() throws Exception {
    putSrc("w", "/s.xml", "<doc><p/><section>Fine.</section><section/></doc>");
    String vBody = hints("w", "/s.xml", "schema").body();
    // The whole body must match. Only the empty p at index 0 and the empty section at index 2 get
    // emptyElt hints, while the section holding "Fine." gets none.
    assertTrue(vBody.matches("\\{\"srcDt\":\\d+,\"msg\":\\{\"type\":\"hintListAnnot\",\"metas\":\\{\"families\":\\{\"schema\":\\d+}},\"list\":\\["
        + "\\{\"type\":\"hintAnnot\",\"start\":\\[0,0],\"hintId\":(\\d+),\"family\":\"schema\",\"label\":\"Empty element\",\"vars\":\\{\"name\":\"p\"},\"metas\":\\{\"key\":\"emptyElt\"}},"
        + "\\{\"type\":\"hintAnnot\",\"start\":\\[0,2],\"hintId\":\\d+,\"family\":\"schema\",\"label\":\"Empty element\",\"vars\":\\{\"name\":\"section\"},\"metas\":\\{\"key\":\"emptyElt\"}}]}}"), vBody);
    // All families.
    vBody = hints("w", "/s.xml", null).body();
    // The answer holds schema hints and no spell hint.
    assertTrue(vBody.contains("\"family\":\"schema\"") && !vBody.contains("\"family\":\"spell\""), vBody);
  }

  @Test
  void failures() throws Exception {
    putSrc("w", "/f.xml", "<doc><p>A sentense.</p></doc>");
    // The spellchecker unreachable: a global hint of the failure.
    int vClosedPort = freePort();
    // The endpoint points at a port taken from freePort. The call still answers, with a single
    // hintGlobal that labels the failure serviceUnavailable.
    post(sServer, "/s/spellchecker", "cdaction", "Configure", "param", "(endPoint'http://localhost:" + vClosedPort + "')");
    try {
      String vBody = hints("w", "/f.xml", "spell").body();
      assertTrue(vBody.contains("\"list\":[{\"type\":\"hintGlobal\",\"hintId\":") && vBody.contains("\"family\":\"spell\",\"label\":\"serviceUnavailable\"}]"), vBody);
      // A paragraph longer than maxLength.
      post(sServer, "/s/spellchecker", "cdaction", "Configure", "param", "(endPoint'http://localhost:" + sLTPort + "'maxLength'5')");
      vBody = hints("w", "/f.xml", "spell").body();
      // maxLength 5 is shorter than the 11-character paragraph "A sentense.", which gives
      // maxBodyReached.
      assertTrue(vBody.contains("\"label\":\"maxBodyReached\""), vBody);
    } finally {
      // Runs in finally, so the spellchecker configuration is sent again even when an assertion
      // above failed.
      post(sServer, "/s/spellchecker", "cdaction", "Configure", "param", "");
    }
    // Unknown item, workspace, malformed item: 500.
    HttpResponse<String> vResp = hints("w", "/none.xml", "spell");
    assertEquals(500, vResp.statusCode());
    // The 500 message names the item: "Fail to get hints for srcRef : /none.xml".
    assertTrue(vResp.body().contains("Fail to get hints for srcRef : /none.xml"), vResp.body());
    assertEquals(500, hints("nowsp", "/f.xml", "spell").statusCode());
    putSrc("w", "/bad.xml", "<doc>");
    assertEquals(500, hints("w", "/bad.xml", null).statusCode());
    // Under enhanced security, no role of the (absent) user grants BuildHints.
    System.setProperty("scserver.security.enhanced", "true");
    try {
      assertEquals(403, hints("w", "/f.xml", null).statusCode());
    } finally {
      System.clearProperty("scserver.security.enhanced");
    }
  }
}
