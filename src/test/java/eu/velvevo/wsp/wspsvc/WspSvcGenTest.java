package eu.velvevo.wsp.wspsvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.ServerTestBase;
import eu.velvevo.commons.initapp.ScServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The example model's item generated through the workspace's generator modules: static site and dynamic page. */
class WspSvcGenTest extends WspSvcTestBase {

  @Test
  void generateExampleItem() throws Exception {
    Path vDir = Files.createTempDirectory("wspgen");
    ScServer vSrv = ServerTestBase.startServer(Path.of("src/test/java/eu/velvevo/wsp/wspsvc/gen-universe.xml"), vDir);
    call(vSrv, false, "repos", null, "cdaction", "CreateWsp", "code", "w", "wspType", "{\"wspType\":{\"key\":\"demo\"}}");
    try {
      assertEquals(200, put(vSrv, "/guide.xml", Files.readString(Path.of("conf/kdo-example/guide.xml"))).statusCode());
      assertEquals("{\"dest\":\"/_gen/site\"}", call(vSrv, false, "gen", null, "cdaction", "Generate", "param", "w", "gen", "site", "refUri", "/guide.xml").body());
      String vIndex = Files.readString(vDir.resolve("wsp/w/content/_gen/site/index.html"));
      assertTrue(vIndex.startsWith("<!DOCTYPE html>") && vIndex.contains("href=\"co/"), vIndex);
      String vPage = call(vSrv, true, "gen/", null, "cdaction", "Page", "param", "w", "gen", "dyn", "refUri", "/guide.xml").body();
      assertTrue(vPage.contains("?sprf=eu.velvevo.kdo.organizers.DoOutline*"), vPage);
      // Errors: unknown generator or item; a GET may not generate.
      assertEquals(404, call(vSrv, false, "gen", null, "cdaction", "Generate", "param", "w", "gen", "nope", "refUri", "/guide.xml").statusCode());
      assertEquals(404, call(vSrv, false, "gen", null, "cdaction", "Generate", "param", "w", "gen", "site", "refUri", "/none.xml").statusCode());
      assertEquals(405, call(vSrv, true, "gen", null, "cdaction", "Generate", "param", "w", "gen", "site", "refUri", "/guide.xml").statusCode());
    } finally {
      vSrv.stop();
    }
  }
}
