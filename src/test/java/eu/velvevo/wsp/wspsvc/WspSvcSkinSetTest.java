/*
 * Starts a server on skin-universe.xml and checks skin sets through HTTP and through the workspace
 * objects. The list, the icon of a set, and skins by class for enabled sets are checked first.
 * Next come the sets merged from a workspace option, and sets rebuilt after a pack is installed. A
 * separate test runs ReplaceStrSRAction directly on a folder of skin files and reads them back.
 */
package eu.velvevo.wsp.wspsvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvevo.m.bdp.facet.IFacetCache;
import com.velvevo.m.bdp.facet.skinresolver.ReplaceStrSRAction;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.ISkin;

import eu.velvevo.commons.initapp.ScServer;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.wspsvc.skinset.SkinWsp;
import eu.velvevo.wsp.wspsvc.skinset.WspSvcSkinSet;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** Skin sets of a workspace: list, icon, skins by generator class, option and pack sets; skin files rewritten. */
class WspSvcSkinSetTest extends WspSvcTestBase {

  static IHWorkspace wsp(ScServer pSrv, String pCode) {
    // Takes the workspace object from the repos service instead of going through HTTP, so its
    // services can be called directly.
    return ((IRepository) pSrv.getUniverse().getService("repos")).getWsp(pCode, true);
  }

  /**
   * Builds "code=skinRefUri" pairs joined by spaces in the map's iteration order; an empty map
   * gives "" after trim.
   */
  static String skins(ScServer pSrv, String pWsp, String pClass) {
    StringBuilder vBuf = new StringBuilder();
    // Each skin is cast to SkinWsp, so a skin of another type would throw ClassCastException here.
    for (Map.Entry<String, ISkin> vEntry : ((WspSvcSkinSet) wsp(pSrv, pWsp).getWspService("skinSet")).getSkinsForClass(pClass).entrySet()) {
      vBuf.append(vEntry.getKey()).append('=').append(((SkinWsp) vEntry.getValue()).getSkinRefUri()).append(' ');
    }
    return vBuf.toString().trim();
  }

  @Test
  void skinSets() throws Exception {
    ScServer vSrv = start("skin-universe.xml");
    try {
      // dark is listed with hiddenByDefault and a web filter; the list is asked for in English.
      assertEquals("{\"skinSets\":[{\"code\":\"blue\",\"version\":1,\"title\":\"Blue\"},{\"code\":\"dark\",\"version\":1,\"title\":\"Dark\",\"hiddenByDefault\":true,\"filter\":\"web\"},"
          + "{\"code\":\"default\",\"version\":1,\"title\":\"Default\"}]}", call(vSrv, true, "skinSet", null, "param", "w", "lang", "en").body());
      // Icon of a set, none for a set without icon, unknown workspace.
      put(vSrv, "/icons/blue.png", "PNG");
      // The icon is the content of /icons/blue.png, written just before, served as image/png.
      HttpResponse<String> vResp = call(vSrv, true, "skinSet", null, "param", "w", "cdaction", "GetIcon", "skinSet", "blue");
      assertEquals("PNG", vResp.body());
      assertEquals("image/png", vResp.headers().firstValue("Content-Type").orElse(null));
      // default has no icon, so the answer is 204 with no body.
      assertEquals(204, call(vSrv, true, "skinSet", null, "param", "w", "cdaction", "GetIcon", "skinSet", "default").statusCode());
      // An unknown workspace gives 500.
      assertEquals(500, call(vSrv, true, "skinSet", null, "param", "none", "cdaction", "GetIcon", "skinSet", "blue").statusCode());
      // Skins of the enabled sets (not the hidden one), by code; the default one for a class no set has.
      assertEquals("blue=/skins/blue default=/skins/default", skins(vSrv, "w", "web"));
      // No set of w has a pdf skin, so the map is empty.
      assertEquals("", skins(vSrv, "w", "pdf"));

      // The option's sets merged: its skin of "blue" overrides the "default" code with a higher priority.
      call(vSrv, false, "repos", null, "cdaction", "CreateWsp", "code", "o", "wspType", "{\"wspType\":{\"key\":\"demo\"},\"wspOptions\":[{\"key\":\"opt\"}]}");
      assertEquals("default=/skins/blueOpt", skins(vSrv, "o", "web"));
      // green appears only for o, which the option brings.
      assertEquals("green=/skins/green", skins(vSrv, "o", "pdf"));

      // A pack with a skin set for "demo": the sets are rebuilt.
      assertEquals(200, sClient.send(HttpRequest.newBuilder(URI.create("http://localhost:" + vSrv.getPort() + "/s/packs?cdaction=InstallPack")).POST(zip("packdesc.xml", "<pack code='skins' version='1.0.0'><res key='skins.red' version='1.0.0' url='red/'/></pack>",
          "red/skinset.xml", "<skinSet code='red' title='Red' wspTypes='demo'><skin skinClass='pdf' skinRefUri='/skins/red'/></skinSet>")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
      assertTrue(call(vSrv, true, "skinSet", null, "param", "w").body().contains("{\"code\":\"red\",\"version\":1,\"title\":\"Red\"}"));
      assertEquals("red=/skins/red", skins(vSrv, "w", "pdf"));

      System.setProperty("scserver.security.enhanced", "true");
      try {
        assertEquals(403, call(vSrv, true, "skinSet", null, "param", "w").statusCode());
      } finally {
        System.clearProperty("scserver.security.enhanced");
      }
    } finally {
      vSrv.stop();
    }
  }

  @Test
  void replaceStr() throws Exception {
    ScServer vSrv = start("skin-universe.xml");
    try {
      put(vSrv, "/skin/main.css", "a{color:red} b{color:red}");
      put(vSrv, "/skin/sub/page.css", "p{color:red}");
      put(vSrv, "/skin/readme.txt", "red");
      // Only names ending in .css are rewritten; $1 reuses the captured red, so color:red becomes
      // color:darkred.
      ReplaceStrSRAction vAction = new ReplaceStrSRAction(Pattern.compile("\\.css$"));
      vAction.put(Pattern.compile("color:(red)"), "color:dark$1");
      IHWorkspace vWsp = wsp(vSrv, "w");
      // Run on the /skin folder: both .css files, including the one in sub/, change, while
      // readme.txt, though it holds red, does not.
      vAction.execute(vWsp.findNodeByUri("/skin"), vWsp.findNodeByUri("/skin/main.css"), null, new IFacetCache() {});
      assertEquals("a{color:darkred} b{color:darkred}", read(vWsp, "/skin/main.css"));
      assertEquals("p{color:darkred}", read(vWsp, "/skin/sub/page.css"));
      assertEquals("red", read(vWsp, "/skin/readme.txt"));
    } finally {
      vSrv.stop();
    }
  }

  static String read(IHWorkspace pWsp, String pUri) throws Exception {
    // Reads the node's whole content as UTF-8.
    return new String(pWsp.findNodeByUri(pUri).newInputStream(false).readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * pEntries alternates entry name and content; an odd count throws ArrayIndexOutOfBoundsException
   * on the last name.
   */
  static HttpRequest.BodyPublisher zip(String... pEntries) throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // The ZipOutputStream is closed before toByteArray so that the archive is complete.
    try (ZipOutputStream vZip = new ZipOutputStream(vOut)) {
      for (int i = 0; i < pEntries.length; i += 2) {
        vZip.putNextEntry(new ZipEntry(pEntries[i]));
        vZip.write(pEntries[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return HttpRequest.BodyPublishers.ofByteArray(vOut.toByteArray());
  }
}
