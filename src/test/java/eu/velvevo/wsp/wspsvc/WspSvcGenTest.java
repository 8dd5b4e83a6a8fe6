package eu.velvevo.wsp.wspsvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.ServerTestBase;
import eu.velvevo.commons.initapp.ScServer;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The example model's item generated through the workspace's generator modules: external program, static site and dynamic pages. */
class WspSvcGenTest extends WspSvcTestBase {

  @Test
  void generateExampleItem() throws Exception {
    Path vDir = Files.createTempDirectory("wspgen");
    ScServer vSrv = ServerTestBase.startServer(Path.of("src/test/java/eu/velvevo/wsp/wspsvc/gen-universe.xml"), vDir);
    call(vSrv, false, "repos", null, "cdaction", "CreateWsp", "code", "w", "wspType", "{\"wspType\":{\"key\":\"demo\"}}");
    try {
      assertEquals(200, put(vSrv, "/guide.xml", Files.readString(Path.of("conf/kdo-example/guide.xml"))).statusCode());
      // A signed-in account's first generation: the program runs in <dest>/<gen> with the account and a session of it.
      String vExt = "http://localhost:" + vSrv.getPort() + "/s/gen?cdaction=Generate&param=w&gen=ext&refUri=/guide.xml";
      String vBasic = "Basic " + Base64.getEncoder().encodeToString("ann:ann".getBytes());
      assertEquals(200, sClient.send(HttpRequest.newBuilder(URI.create(vExt)).header("Authorization", vBasic).POST(BodyPublishers.noBody()).build(), BodyHandlers.ofString()).statusCode());
      Path vOutFile = vDir.resolve("wsp/w/content/_gen/ext/out.txt");
      List<String> vOut = Files.readAllLines(vOutFile);
      assertEquals("ann", vOut.get(0));
      // The session of the cookie (its Set-Cookie string up to ';'), and that of the token, sign the same account in.
      for (String vCookie : List.of(vOut.get(1).split(";")[0], "scSession=" + vOut.get(2))) {
        Files.delete(vOutFile);
        assertEquals(200, sClient.send(HttpRequest.newBuilder(URI.create(vExt)).header("Cookie", vCookie).POST(BodyPublishers.noBody()).build(), BodyHandlers.ofString()).statusCode());
        assertEquals("ann", Files.readAllLines(vOutFile).get(0));
      }
      assertEquals("{\"dest\":\"/_gen/site\"}", call(vSrv, false, "gen", null, "cdaction", "Generate", "param", "w", "gen", "site", "refUri", "/guide.xml").body());
      String vIndex = Files.readString(vDir.resolve("wsp/w/content/_gen/site/index.html"));
      assertTrue(vIndex.startsWith("<!DOCTYPE html>") && vIndex.contains("href=\"co/"), vIndex);
      URI vUrl = URI.create("http://localhost:" + vSrv.getPort() + "/s/gen/w/dyn/guide.xml*/co/");
      String vPage = sClient.send(HttpRequest.newBuilder(vUrl).build(), BodyHandlers.ofString()).body();
      assertTrue(vPage.contains("?sprf=eu.velvevo.kdo.organizers.DoOutline*"), vPage);
      // A link of the page, resolved against its URL, answers the next page.
      Matcher vLink = Pattern.compile("href=\"([^\"]+)\"").matcher(vPage);
      assertTrue(vLink.find());
      String vNext = sClient.send(HttpRequest.newBuilder(vUrl.resolve(vLink.group(1))).build(), BodyHandlers.ofString()).body();
      assertTrue(vNext.contains("<title>Install</title>"), vNext);
      // Errors: unknown generator or item; a GET may not generate.
      assertEquals(404, call(vSrv, false, "gen", null, "cdaction", "Generate", "param", "w", "gen", "nope", "refUri", "/guide.xml").statusCode());
      assertEquals(404, call(vSrv, false, "gen", null, "cdaction", "Generate", "param", "w", "gen", "site", "refUri", "/none.xml").statusCode());
      assertEquals(405, call(vSrv, true, "gen", null, "cdaction", "Generate", "param", "w", "gen", "site", "refUri", "/guide.xml").statusCode());
    } finally {
      vSrv.stop();
    }
  }
}
