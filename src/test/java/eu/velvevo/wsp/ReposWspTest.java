/*
 * Creates, edits, reloads, exports and deletes one workspace through the repository service,
 * checking the .wspmeta file it keeps on disk under wsp/w1. A direct edit of that file, with a
 * later modification time, is picked up by ReloadWsp. Deleting with deleteGen removes the meta
 * file and the gen folder but leaves the content folder.
 */
package eu.velvevo.wsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Workspaces on disk through the repository service. */
class ReposWspTest {
  /**
   * A type with one option, so answers can be checked for the option key and later for its
   * removal.
   */
  static final String TYPE = "{\"wspType\":{\"key\":\"demo\",\"version\":\"1.0\",\"lang\":\"en\"},\"wspOptions\":[{\"key\":\"opt\",\"version\":\"2.0\"}]}";

  @Test
  void workspacesOnDisk() throws Exception {
    try (WspTestServer vSrv = new WspTestServer()) {
      HttpResponse<String> vResp = vSrv.post("repos", "cdaction", "CreateWsp", "code", "w1", "title", "First", "wspType", TYPE);
      assertEquals(200, vResp.statusCode(), vResp.body());
      assertTrue(vResp.body().contains("\"wspCd\":\"w1\"") && vResp.body().contains("\"key\":\"opt\""), vResp.body());
      Path vMeta = vSrv.fDir.resolve("wsp/w1/.wspmeta");
      assertTrue(Files.readString(vMeta).contains("title=\"First\""));

      // Creating w1 again, with its code already in use, answers 500.
      assertEquals(500, vSrv.post("repos", "cdaction", "CreateWsp", "code", "w1", "wspType", TYPE).statusCode());
      vResp = vSrv.post("repos", "cdaction", "UpdateWspParams", "param", "w1", "title", "Renamed");
      assertTrue(vResp.body().contains("\"title\":\"Renamed\""), vResp.body());
      // Replacing the type with one that has no options empties wspOptions.
      vResp = vSrv.post("repos", "cdaction", "UpdateWspType", "param", "w1", "wspType", "{\"wspType\":{\"key\":\"other\"}}");
      assertTrue(vResp.body().contains("\"key\":\"other\"") && vResp.body().contains("\"wspOptions\":[]"), vResp.body());

      // Nothing has changed on disk yet, so ReloadWsp reports reloaded false.
      assertTrue(vSrv.post("repos", "cdaction", "ReloadWsp", "param", "w1").body().contains("\"reloaded\":false"));
      // An edit of the file on disk is seen after ReloadWsp.
      Files.writeString(vMeta, Files.readString(vMeta).replace("Renamed", "On disk"));
      // The modification time is set 5 s ahead, so the edited file is newer than at the last load
      // whatever the file system's time precision.
      Files.setLastModifiedTime(vMeta, java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 5000));
      vResp = vSrv.post("repos", "cdaction", "ReloadWsp", "param", "w1");
      assertTrue(vResp.body().contains("\"reloaded\":true") && vResp.body().contains("On disk"), vResp.body());

      vResp = vSrv.get("repos", "cdaction", "ExportWspConfig", "param", "w1");
      // The exported config holds the reloaded title and the current type.
      assertTrue(vResp.body().contains("<createWsp><createParams><o code=\"w1\" title=\"On disk\"/></createParams><wspType key=\"other\""), vResp.body());
      vResp = vSrv.get("repos", "cdaction", "ListWsp");
      assertTrue(vResp.body().startsWith("[{\"wspCd\":\"w1\""), vResp.body());
      assertEquals(404, vSrv.get("repos", "cdaction", "GetWsp", "param", "nope").statusCode());

      // With deleteGen the gen folder goes too, while the content folder stays, as the next checks
      // show.
      assertEquals(204, vSrv.post("repos", "cdaction", "DeleteWsp", "param", "w1", "deleteGen", "true").statusCode());
      assertFalse(Files.exists(vMeta));
      assertTrue(Files.isDirectory(vSrv.fDir.resolve("wsp/w1/content")));
      assertFalse(Files.exists(vSrv.fDir.resolve("wsp/w1/gen")));
      // The list is empty even though the content folder is still on disk.
      assertEquals("[]", vSrv.get("repos", "cdaction", "ListWsp").body());
    }
  }
}
