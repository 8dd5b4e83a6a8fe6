/*
 * Stores generated properties for one item and code generation stack. It then checks where the
 * file lands on disk, what reads of another stack answer, how a stack name containing .. is
 * handled, and that deleting the workspace removes the whole genprops/g folder.
 */
package eu.velvevo.wsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Generated properties stored in files, dropped with their workspace. */
class GenPropsStoredTest {

  @Test
  void storeAndDropWithWsp() throws Exception {
    try (WspTestServer vSrv = new WspTestServer()) {
      vSrv.post("repos", "cdaction", "CreateWsp", "code", "g", "wspType", "{\"wspType\":{\"key\":\"demo\"}}");
      vSrv.call(false, "wspsrc", "<doc/>", "cdaction", "PutSrc", "param", "g", "refUri", "/pub/main.xml");
      assertEquals(204, vSrv.call(false, "genProps", "k=v", "cdaction", "PutGenProps", "param", "g", "refUri", "/pub/main.xml", "codeGenStack", "web").statusCode());
      assertTrue(Files.isRegularFile(vSrv.fDir.resolve("genprops/g/pub/main.xml/web")));
      assertEquals("k=v", vSrv.get("genProps", "cdaction", "GetGenProps", "param", "g", "refUri", "/pub/main.xml", "codeGenStack", "web").body());
      assertEquals(404, vSrv.get("genProps", "cdaction", "GetGenProps", "param", "g", "refUri", "/pub/main.xml", "codeGenStack", "pdf").statusCode());
      // A stack name containing .. is refused with 500.
      assertEquals(500, vSrv.post("genProps", "cdaction", "PutGenProps", "param", "g", "refUri", "/pub/main.xml", "codeGenStack", "../x").statusCode());
      assertEquals(204, vSrv.post("repos", "cdaction", "DeleteWsp", "param", "g").statusCode());
      assertFalse(Files.exists(vSrv.fDir.resolve("genprops/g")));
    }
  }
}
