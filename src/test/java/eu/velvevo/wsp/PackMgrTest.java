/*
 * Drives the packs service on one server through install, lookup, workspace creation, a failed
 * install and uninstall. It then starts a new server on the same folder to see an installed pack
 * again. Packs are built in memory as zips whose packdesc.xml declares a resource and a workspace
 * type, or an option tied to a version range of that type. The option pack is installed in the
 * background, so the test polls GetPack before looking up the type with its option.
 */
package eu.velvevo.wsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** Packs: install (also in the background), find types and options, uninstall, reload at start. */
class PackMgrTest {

  /** A zip of name/content pairs. */
  static HttpRequest.BodyPublisher zip(String... pEntries) throws Exception {
    // pEntries alternates names and contents, so zip("packdesc.xml", DEMO, "model/a.txt", "A")
    // makes two entries. An odd count fails on the missing content.
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    try (ZipOutputStream vZip = new ZipOutputStream(vOut)) {
      for (int i = 0; i < pEntries.length; i += 2) {
        vZip.putNextEntry(new ZipEntry(pEntries[i]));
        vZip.write(pEntries[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    // The try has closed the zip stream by now, so the bytes include the zip's central directory.
    return HttpRequest.BodyPublishers.ofByteArray(vOut.toByteArray());
  }

  static final String DEMO = "<pack code='demoPack' version='1.0.0' title='Demo pack'>"
      + "<res key='demo.model' version='1.0.0' lang='en' url='model/'/>"
      + "<wspType key='demo' version='1.2.0' lang='en' title='Demo'><systemSpace space='model' res='demo.model'/><property name='p' value='v'/></wspType></pack>";
  /**
   * The option's parent range 1.0.0 to 1.9.0 contains demo 1.2.0 from DEMO, and FindWspType then
   * lists the option under demo.
   */
  static final String OPT = "<pack code='optPack' version='1.0.0'><wspOption key='demo.opt' version='1.0.0' lang='en' title='Opt' parentKey='demo'"
      + " parentMinVersion='1.0.0' parentMaxVersion='1.9.0'/></pack>";

  @Test
  void packs() throws Exception {
    Path vDir;
    String vOptId;
    try (WspTestServer vSrv = new WspTestServer()) {
      // Kept so the second server can start on the same folder after this one closes.
      vDir = vSrv.fDir;
      HttpResponse<String> vResp = vSrv.call(false, "packs", zip("packdesc.xml", DEMO, "model/a.txt", "A"), "cdaction", "InstallPack");
      assertTrue(vResp.body().contains("\"code\":\"demoPack\"") && vResp.body().contains("\"status\":\"installed\""), vResp.body());
      // The greedy regex takes the last "id" field in the JSON answer.
      String vDemoId = vResp.body().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
      assertEquals("{\"key\":\"demo.model\",\"version\":\"1.0.0\",\"lang\":\"en\"}", vSrv.get("packs", "cdaction", "FindRes", "key", "demo.model").body());

      vResp = vSrv.call(false, "packs", zip("packdesc.xml", OPT), "cdaction", "InstallPack", "async", "true");
      vOptId = vResp.body().replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
      // Polls up to 50 times, 100 ms apart, for about 5 s in all. There is no assert here: the
      // lookups below fail if the install never finishes.
      for (int i = 0; i < 50 && !vSrv.get("packs", "cdaction", "GetPack", "param", vOptId).body().contains("\"installed\""); i++) Thread.sleep(100);
      vResp = vSrv.get("packs", "cdaction", "FindWspType", "key", "demo", "lang", "en");
      assertEquals("{\"wspType\":{\"key\":\"demo\",\"version\":\"1.2.0\",\"lang\":\"en\",\"title\":\"Demo\"},\"wspOptions\":[{\"key\":\"demo.opt\",\"version\":\"1.0.0\",\"lang\":\"en\",\"title\":\"Opt\"}]}", vResp.body());
      vResp = vSrv.get("packs", "cdaction", "FindWspType", "key", "demo", "format", "XML");
      assertTrue(vResp.body().contains("<wspType key=\"demo\" version=\"1.2.0\" lang=\"en\" uri=\"demo_1.2.0_en\" title=\"Demo\"><wspOption key=\"demo.opt\""), vResp.body());
      // A minVersion above 1.2.0 matches no type, so the answer is 404.
      assertEquals(404, vSrv.get("packs", "cdaction", "FindWspType", "key", "demo", "minVersion", "2.0.0").statusCode());
      assertTrue(vSrv.get("packs", "cdaction", "ListWspTypes", "includeOptions", "true").body().contains("\"parentKey\":\"demo\""));

      // A workspace of a type of the packs.
      vResp = vSrv.post("repos", "cdaction", "CreateWsp", "code", "p", "wspTypeKey", "demo", "wspOptionKeys", "demo.opt");
      // The created workspace carries the full type found by key, with its uri and title, plus the
      // option.
      assertTrue(vResp.body().contains("\"wspType\":{\"wspType\":{\"key\":\"demo\",\"version\":\"1.2.0\",\"lang\":\"en\",\"uri\":\"demo_1.2.0_en\",\"title\":\"Demo\"},\"wspOptions\":[{\"key\":\"demo.opt\""), vResp.body());

      // A pack without descriptor.
      vResp = vSrv.call(false, "packs", zip("other.txt", "x"), "cdaction", "InstallPack");
      // A zip without packdesc.xml is still answered, with installFailed in the body.
      assertTrue(vResp.body().contains("\"status\":\"installFailed\",\"error\":\"malformedPack\""), vResp.body());

      // After demoPack is uninstalled, both the pack and the type it declared are gone.
      assertEquals(200, vSrv.post("packs", "cdaction", "UninstallPack", "param", vDemoId).statusCode());
      assertEquals(404, vSrv.get("packs", "cdaction", "GetPack", "param", vDemoId).statusCode());
      assertEquals(404, vSrv.get("packs", "cdaction", "FindWspType", "key", "demo").statusCode());
    }
    // The packs installed are loaded again when the server starts.
    try (WspTestServer vSrv = new WspTestServer(vDir)) {
      // optPack was never uninstalled, so it is the pack expected back after the restart.
      assertTrue(vSrv.get("packs", "cdaction", "GetPack", "param", vOptId).body().contains("\"code\":\"optPack\""));
    }
  }
}
