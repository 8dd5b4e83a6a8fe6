/*
 * Checks the status the admin service reports for a workspace at each stage: just created, loaded,
 * and with its content folder deleted, plus a code that was never created. Each step asserts the
 * exact JSON body that status returns.
 */
package eu.velvevo.wsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.velvevo.commons.util.path.PathUtils;

import org.junit.jupiter.api.Test;

/** Workspace status of the administration service. */
class AdminWspTest {

  static String status(WspTestServer pSrv, String pWsp) throws Exception {
    return pSrv.get("adminWsp", "cdaction", "GetWspStatus", "param", pWsp).body();
  }

  @Test
  void wspStatus() throws Exception {
    try (WspTestServer vSrv = new WspTestServer()) {
      vSrv.post("repos", "cdaction", "CreateWsp", "code", "a", "wspType", "{\"wspType\":{\"key\":\"demo\"}}");
      assertEquals("{\"wspCd\":\"a\",\"status\":\"notLoaded\"}", status(vSrv, "a"));
      // Status changes from notLoaded to ok only after this read of the root source, so the read
      // is the step that loads the workspace.
      vSrv.get("wspsrc", "param", "a", "refUri", "");
      assertEquals("{\"wspCd\":\"a\",\"status\":\"ok\"}", status(vSrv, "a"));
      PathUtils.deletePath(vSrv.fDir.resolve("wsp/a/content"));
      assertEquals("{\"wspCd\":\"a\",\"status\":\"failedNoData\"}", status(vSrv, "a"));
      assertEquals("{\"wspCd\":\"b\",\"status\":\"noWsp\"}", status(vSrv, "b"));
    }
  }
}
