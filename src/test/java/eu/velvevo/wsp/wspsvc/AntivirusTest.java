/*
 * Checks that content written into a workspace goes through the antivirus engine its type is
 * configured with, using start, put and call from WspSvcTestBase on antivirus-universe.xml. A
 * write that holds the test virus is refused with 500, and the content stored before it stays
 * readable. A workspace of type bare, whose engine code matches no service, fails its write with
 * 500.
 */
package eu.velvevo.wsp.wspsvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.initapp.ScServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Contents written in a workspace go through the antivirus engine of its type. */
class AntivirusTest extends WspSvcTestBase {
  /**
   * The put below sends this text wrapped between other words, so it has to be found inside a
   * larger body.
   */
  static final String TEST_VIRUS = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

  @Test
  void virusRefused() throws Exception {
    ScServer vSrv = start("antivirus-universe.xml");
    try {
      assertEquals(200, put(vSrv, "/f.txt", "clean").statusCode());
      HttpResponse<String> vResp = put(vSrv, "/f.txt", "abc " + TEST_VIRUS + " def");
      assertEquals(500, vResp.statusCode());
      assertTrue(vResp.body().contains("Virus found"), vResp.body());
      // The refused write left the earlier content "clean" in place.
      assertEquals("clean", call(vSrv, true, "wspsrc", null, "param", "w", "refUri", "/f.txt", "format", "stream").body());
      // No engine under the configured code.
      call(vSrv, false, "repos", null, "cdaction", "CreateWsp", "code", "b", "wspType", "{\"wspType\":{\"key\":\"bare\"}}");
      vResp = call(vSrv, false, "wspsrc", "x", "cdaction", "PutSrc", "param", "b", "refUri", "/g.txt");
      assertEquals(500, vResp.statusCode());
      // The 500 message names the engine code that has no service, 'noEngine'.
      assertTrue(vResp.body().contains("SVC 'noEngine' not found"), vResp.body());
    } finally {
      vSrv.stop();
    }
  }
}
