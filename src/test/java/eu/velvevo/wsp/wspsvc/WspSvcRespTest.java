package eu.velvevo.wsp.wspsvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.initapp.ScServer;
import eu.velvevo.commons.syntax.json.JsonParser;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Responsibility rules run when an item is written, and the responsibility status of items. */
class WspSvcRespTest extends WspSvcTestBase {

  static Map<?, ?> resps(ScServer pSrv, String pUri) throws Exception {
    return (Map<?, ?>) new JsonParser().parseValue(call(pSrv, true, "resps", null, "param", "w", "refUri", pUri).body());
  }

  @Test
  void rulesOnUpdate() throws Exception {
    ScServer vSrv = start("resp-universe.xml");
    try {
      put(vSrv, "/i.xml", "<doc/>");
      Map<?, ?> vResps = resps(vSrv, "/i.xml");
      assertEquals("Ok", vResps.get("respSt"));
      assertEquals(Map.of("ann", List.of("author"), "bob", List.of("reviewer")), vResps.get("users"));
      // Two reviewers: too many.
      HttpResponse<String> vResp = call(vSrv, false, "resps", null, "cdaction", "UpdateUser", "param", "w", "refUri", "/i.xml", "account", "ann", "adds", "reviewer");
      assertTrue(vResp.body().startsWith("{\"respSt\":\"Error\""), vResp.body());
      // A new content: the author is kept (rule only when empty), the single reviewer is bob again.
      put(vSrv, "/i.xml", "<doc>2</doc>");
      vResps = resps(vSrv, "/i.xml");
      assertEquals("Ok", vResps.get("respSt"));
      assertEquals(Map.of("ann", List.of("author"), "bob", List.of("reviewer")), vResps.get("users"));
      // No item: no responsibilities.
      put(vSrv, "/t.txt", "x");
      assertEquals("{\"respSt\":\"undefined\",\"users\":{}}", call(vSrv, true, "resps", null, "param", "w", "refUri", "/t.txt").body());
      // Errors: an unknown account, a refused permission.
      vResp = call(vSrv, false, "resps", null, "cdaction", "UpdateUser", "param", "w", "refUri", "/i.xml", "account", "zed", "adds", "author");
      assertEquals(500, vResp.statusCode());
      assertTrue(vResp.body().contains("User not found."), vResp.body());
      System.setProperty("scserver.security.enhanced", "true");
      try {
        assertEquals(403, call(vSrv, true, "resps", null, "param", "w", "refUri", "/i.xml").statusCode());
      } finally {
        System.clearProperty("scserver.security.enhanced");
      }
    } finally {
      vSrv.stop();
    }
  }
}
