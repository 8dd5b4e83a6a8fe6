/*
 * Writes items whose counter chain runs through an include, then checks several results through
 * HTTP and a websocket: the numbers each item holds, the lookup of a number back to its source,
 * and titles prefixed with an item's number range. It also checks renumbering when the included
 * item changes, the error statuses, and that the same numbers come back after a restart on the
 * same data. Reads poll through await until the expected body appears, for up to about 10 s,
 * instead of reading once after a put.
 */
package eu.velvevo.wsp.wspsvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.ServerTestBase;
import eu.velvevo.commons.initapp.ScServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Counter chains across included items: numbers, lookup, renumbering, titles, websocket news. */
class WspSvcCounterTest extends WspSvcTestBase {

  /**
   * Returns the last body even when the poll times out, so the caller's assertEquals reports the
   * body actually received.
   */
  static String counters(ScServer pSrv, String pExpected, String pSrcRef) throws Exception {
    return await(pSrv, pExpected::equals, "counter", "param", "w", "srcRef", pSrcRef);
  }

  /**
   * Asks wspsrc for the itTi field only.
   */
  static String title(ScServer pSrv, String pExpected, String pUri) throws Exception {
    return await(pSrv, pExpected::equals, "wspsrc", "param", "w", "refUri", pUri, "fields", "itTi");
  }

  @Test
  void chainsAcrossItems() throws Exception {
    ScServer vSrv = start("wspsvc-universe.xml");
    try {
      put(vSrv, "/b.xml", "<doc><title>B</title><fig id='b1'/></doc>");
      put(vSrv, "/a.xml", "<doc><title>A</title><counter chain='fig'/><fig id='a1'/><include refUri='/b.xml'/><fig id='a2'/></doc>");
      // a1 is 1, b.xml is included between a1 and a2 and brings b1 as 2, so a2 is 3; each item
      // lists only its own ids, as the next line shows for b.xml.
      assertEquals("{\"fig\":{\"ids\":{\"a1\":1,\"a2\":3}}}", counters(vSrv, "{\"fig\":{\"ids\":{\"a1\":1,\"a2\":3}}}", "/a.xml"));
      assertEquals("{\"fig\":{\"ids\":{\"b1\":2}}}", counters(vSrv, "{\"fig\":{\"ids\":{\"b1\":2}}}", "/b.xml"));
      // Number 2 of chain fig resolves to b1's fragment in b.xml, the included item, not a.xml.
      assertEquals("{\"srcUri\":\"/b.xml#b1\"}", call(vSrv, true, "counter", null, "cdaction", "FindSrc", "param", "w", "number", "2", "chainId", "fig").body());
      // The title is the item's first and last number, 1-3, then a zero-width space (U+200B), then
      // its title text.
      assertEquals("{\"itTi\":\"1-3 \u200BA\"}", title(vSrv, "{\"itTi\":\"1-3 \u200BA\"}", "/a.xml"));

      // A client working on b.xml hears of its new numbers.
      WsClient vWs = new WsClient(vSrv, "c1", "ann:ann");
      // The answer to open carries b.xml's srcUri; after it, the next message on this socket is
      // the counter news checked below.
      assertTrue(vWs.send("{\"svc\":\"wspWorking\",\"type\":\"open\",\"wsp\":\"w\",\"refUri\":\"/b.xml\",\"reqId\":1}").contains("\"srcUri\":\"/b.xml\""));
      // A new entry in the included item renumbers the rest of the chain and retitles both items.
      put(vSrv, "/b.xml", "<doc><title>B</title><fig id='b0'/><fig id='b1'/></doc>");
      // b0 comes before b1, so b0 is 2 and b1 is 3, and a2 moves from 3 to 4 while a1 stays 1.
      assertEquals("{\"fig\":{\"ids\":{\"a1\":1,\"a2\":4}}}", counters(vSrv, "{\"fig\":{\"ids\":{\"a1\":1,\"a2\":4}}}", "/a.xml"));
      // The news names only b.xml and its own ids, not those of a.xml.
      assertEquals("{\"svc\":\"counter\",\"srcRef\":\"/b.xml\",\"chains\":{\"fig\":{\"ids\":{\"b0\":2,\"b1\":3}}}}", vWs.next());
      assertEquals("{\"itTi\":\"2-3 \u200BB\"}", title(vSrv, "{\"itTi\":\"2-3 \u200BB\"}", "/b.xml"));
      assertEquals("{\"itTi\":\"1-4 \u200BA\"}", title(vSrv, "{\"itTi\":\"1-4 \u200BA\"}", "/a.xml"));

      // An item included by an unknown id holds no entry; a change of the chain's item is counted in full.
      put(vSrv, "/e.xml", "<doc><counter chain='eq'/><fig id='e1'/><include refUri='id:none'/><fig id='e2'/></doc>");
      // The include by id:none adds nothing between e1 and e2, so they are consecutive.
      assertEquals("{\"eq\":{\"ids\":{\"e1\":1,\"e2\":2}}}", counters(vSrv, "{\"eq\":{\"ids\":{\"e1\":1,\"e2\":2}}}", "/e.xml"));
      put(vSrv, "/e.xml", "<doc><counter chain='eq'/><fig id='e0'/><fig id='e1'/><include refUri='id:none'/><fig id='e2'/></doc>");
      assertEquals("{\"eq\":{\"ids\":{\"e0\":1,\"e1\":2,\"e2\":3}}}", counters(vSrv, "{\"eq\":{\"ids\":{\"e0\":1,\"e1\":2,\"e2\":3}}}", "/e.xml"));

      // Errors: no number, a bad one, none found, no srcRef.
      assertEquals(400, call(vSrv, true, "counter", null, "cdaction", "FindSrc", "param", "w").statusCode());
      assertEquals(400, call(vSrv, true, "counter", null, "cdaction", "FindSrc", "param", "w", "number", "x").statusCode());
      assertEquals(204, call(vSrv, true, "counter", null, "cdaction", "FindSrc", "param", "w", "number", "9").statusCode());
      assertEquals(400, call(vSrv, true, "counter", null, "param", "w").statusCode());
      assertEquals(500, call(vSrv, true, "counter", null, "param", "nope", "srcRef", "/a.xml").statusCode());
      // Under enhanced security an anonymous request is refused.
      System.setProperty("scserver.security.enhanced", "true");
      try {
        assertEquals(403, call(vSrv, true, "counter", null, "param", "w", "srcRef", "/a.xml").statusCode());
      } finally {
        System.clearProperty("scserver.security.enhanced");
      }
    } finally {
      vSrv.stop();
    }
  }

  @Test
  void chainsAfterRestart() throws Exception {
    // The data directory is kept in a variable so that the second server can start on it.
    Path vDir = Files.createTempDirectory("wspsvc");
    // startServer is called directly, not through start(), so that vDir is known; the workspace is
    // then created by hand.
    ScServer vSrv = ServerTestBase.startServer(Path.of("src/test/java/eu/velvevo/wsp/wspsvc/wspsvc-universe.xml"), vDir);
    try {
      call(vSrv, false, "repos", null, "cdaction", "CreateWsp", "code", "w", "wspType", "{\"wspType\":{\"key\":\"demo\"}}");
      put(vSrv, "/b.xml", "<doc><title>B</title><fig id='b1'/></doc>");
      put(vSrv, "/a.xml", "<doc><title>A</title><counter chain='fig'/><fig id='a1'/><include refUri='/b.xml'/><fig id='a2'/></doc>");
      // Waits for the numbers before stopping; the result is checked only after the restart.
      counters(vSrv, "{\"fig\":{\"ids\":{\"a1\":1,\"a2\":3}}}", "/a.xml");
    } finally {
      vSrv.stop();
    }
    // On the same data, the chains and titles come back as the workspace is loaded.
    vSrv = ScServer.start(vDir.resolve("universe.xml"));
    try {
      assertEquals("{\"fig\":{\"ids\":{\"a1\":1,\"a2\":3}}}", counters(vSrv, "{\"fig\":{\"ids\":{\"a1\":1,\"a2\":3}}}", "/a.xml"));
      assertEquals("{\"srcUri\":\"/b.xml#b1\"}", call(vSrv, true, "counter", null, "cdaction", "FindSrc", "param", "w", "number", "2", "chainId", "fig").body());
      assertEquals("{\"itTi\":\"1-3 \u200BA\"}", title(vSrv, "{\"itTi\":\"1-3 \u200BA\"}", "/a.xml"));
    } finally {
      vSrv.stop();
    }
  }
}
