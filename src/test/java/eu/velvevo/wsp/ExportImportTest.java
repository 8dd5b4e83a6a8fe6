/*
 * Exercises the export and import services on one shared server. Setup creates workspaces a, b and
 * c. It also creates one item through CreateAirItem, addressed by id rather than path, which
 * refers to /g/d.xml. Finally it builds a small tree in a whose /f/a.xml refers to b.xml, to
 * anchor s1 of c.xml, and to that id. Exports are read as bytes, opened with unzip, and posted
 * back as import bodies, so each test checks both the archive layout and the links rewritten on
 * import. Tests write into b and c under separate paths.
 */
package eu.velvevo.wsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Export of items as archives, their import in other workspaces, copies and sending. */
class ExportImportTest {
  /**
   * Export and import are both bound to the repository coded repos. ImportServerTest reuses this
   * string.
   */
  static final String SERVICES = "<service loader='eu.velvevo.core.service.remotecontent.SvcRemoteContentLoader' code='remoteContent'/>"
      + "<service loader='eu.velvevo.wsp.service.export.SvcExportLoader' code='export'><repository code='repos'/></service>"
      + "<service loader='eu.velvevo.wsp.service.importer.SvcImportLoader' code='import'><repository code='repos'/></service>";
  static WspTestServer sSrv;
  /**
   * Set from the CreateAirItem answer, of the form id:xxx. Stripping its first three characters
   * gives the name used in archive entries, so id:Ab12 becomes ~air/Ab12.xml.
   */
  static String sAirId;

  @BeforeAll
  static void start() throws Exception {
    sSrv = new WspTestServer(SERVICES);
    for (String vWsp : new String[] {"a", "b", "c"}) {
      assertEquals(200, sSrv.post("repos", "cdaction", "CreateWsp", "code", vWsp, "wspType", "{\"wspType\":{\"key\":\"demo\"}}").statusCode());
    }
    // The regex below reads the new item's id from the srcId field of the answer.
    HttpResponse<String> vResp = sSrv.call(false, "wspsrc", "<doc><r refUri='/g/d.xml'/></doc>", "cdaction", "CreateAirItem", "param", "a", "ext", "xml", "fields", "srcId");
    sAirId = WspSrcTest.group("\"srcId\":\"(id:[A-Za-z0-9]+)\"", vResp.body());
    // a.xml links to a tree item, to an anchor inside another item, and to the id-addressed item.
    // These three kinds of link are what the export and import tests follow.
    put("a", "/f/a.xml", "<doc><r refUri='/f/b.xml'/><r refUri='/f/c.xml#s1'/><r refUri='" + sAirId + "'/></doc>");
    put("a", "/f/b.xml", "<doc><r refUri='/f/a.xml'/></doc>");
    put("a", "/f/c.xml", "<doc id='s1'/>");
    put("a", "/f/i.png", "PNG");
    put("a", "/g/d.xml", "<doc>d</doc>");
  }

  @AfterAll
  static void stop() {
    sSrv.close();
  }

  static void put(String pWsp, String pUri, String pBody) throws Exception {
    put(sSrv, pWsp, pUri, pBody);
  }

  /**
   * This overload takes the server, so ImportServerTest and KdoExportPageTest can fill their own
   * servers.
   */
  static void put(WspTestServer pSrv, String pWsp, String pUri, String pBody) throws Exception {
    assertEquals(200, pSrv.call(false, "wspsrc", pBody, "cdaction", "PutSrc", "param", pWsp, "refUri", pUri).statusCode());
  }

  static String get(String pWsp, String pRef) throws Exception {
    return sSrv.get("wspsrc", "param", pWsp, "refUri", pRef, "format", "stream").body();
  }

  /** The entries of an archive and their text. */
  static Map<String, String> unzip(byte[] pZip) throws Exception {
    // A TreeMap keeps the entry names sorted, which lets tests compare keySet().toString() with
    // fixed lists.
    Map<String, String> vEntries = new TreeMap<>();
    try (ZipInputStream vZip = new ZipInputStream(new ByteArrayInputStream(pZip))) {
      for (ZipEntry vEntry = vZip.getNextEntry(); vEntry != null; vEntry = vZip.getNextEntry()) {
        // On a ZipInputStream, readAllBytes stops at the end of the current entry, so each value
        // holds that entry's text only.
        vEntries.put(vEntry.getName(), new String(vZip.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return vEntries;
  }

  /**
   * Fails the test on any status other than 200 and shows the body as text in the message, so
   * callers only ever receive a good archive.
   */
  static byte[] export(String... pParams) throws Exception {
    HttpResponse<byte[]> vResp = sSrv.callBytes(null, "export", pParams);
    assertEquals(200, vResp.statusCode(), new String(vResp.body(), StandardCharsets.UTF_8));
    return vResp.body();
  }

  @Test
  void roundTrip() throws Exception {
    // Exporting / with includeWspMeta adds a .wspmeta entry. Folders appear as entries ending in
    // /, and the id-addressed item is stored under ~air/ by its id.
    byte[] vScar = export("cdaction", "Export", "param", "a", "refUris", "/", "includeWspMeta", "true");
    Map<String, String> vEntries = unzip(vScar);
    String vAirEntry = "~air/" + sAirId.substring(3) + ".xml";
    assertEquals("[.wspmeta, f/, f/a.xml, f/b.xml, f/c.xml, f/i.png, g/, g/d.xml, " + vAirEntry + "]", vEntries.keySet().toString());
    assertTrue(vEntries.get(".wspmeta").contains("<wspType key=\"demo\""), vEntries.get(".wspmeta"));
    // The reference to the item out of the tree is written with its id.
    assertTrue(vEntries.get("f/a.xml").contains("refUri='/" + vAirEntry + "'"), vEntries.get("f/a.xml"));

    HttpResponse<byte[]> vResp = sSrv.callBytes(vScar, "import", "wspTarget", "b");
    assertEquals("{\"wspTarget\":\"b\",\"imported\":[\"/f/a.xml\",\"/f/b.xml\",\"/f/c.xml\",\"/f/i.png\",\"/g/d.xml\",\"/.air/" + sAirId.substring(3)
        + ".xml\"],\"rejected\":[]}", new String(vResp.body(), StandardCharsets.UTF_8));
    for (String vUri : new String[] {"/f/b.xml", "/f/c.xml", "/f/i.png", "/g/d.xml", sAirId}) assertEquals(get("a", vUri), get("b", vUri), vUri);
    // In b, a.xml keeps its tree links as they were, while its link to the id-addressed item now
    // holds the /.air path.
    assertEquals("<doc><r refUri='/f/b.xml'/><r refUri='/f/c.xml#s1'/><r refUri='/.air/" + sAirId.substring(3) + ".xml'/></doc>", get("b", "/f/a.xml"));
  }

  @Test
  void modesAndImportUnder() throws Exception {
    // Flat mode with net scope puts every reached item at the archive root, including d.xml, which
    // is reached only through the id-addressed item. Links are rewritten to those root paths.
    Map<String, String> vFlat = unzip(export("param", "a", "refUris", "/f/a.xml", "mode", "flat", "scope", "net", "format", "zip"));
    assertEquals(new java.util.TreeSet<>(java.util.List.of("a.xml", "b.xml", "c.xml", "d.xml", sAirId.substring(3) + ".xml")), vFlat.keySet());
    assertEquals("<doc><r refUri='/b.xml'/><r refUri='/c.xml#s1'/><r refUri='/" + sAirId.substring(3) + ".xml'/></doc>", vFlat.get("a.xml"));
    // With linkFilter=other, only the root item is packed.
    assertEquals("[a.xml]", unzip(export("param", "a", "refUris", "/f/a.xml", "mode", "flat", "scope", "net", "linkFilter", "other")).keySet().toString());
    // rootAndRes puts the root at the top and every reached item under _res/ with its tree path.
    // With relative links, _res/f/b.xml reaches a.xml as ../../a.xml.
    byte[] vScar = export("param", "a", "refUris", "/f/a.xml", "mode", "rootAndRes", "link", "relative");
    Map<String, String> vRes = unzip(vScar);
    String vAir = "_res/~air/" + sAirId.substring(3) + ".xml";
    assertEquals(new java.util.TreeSet<>(java.util.List.of("_res/f/b.xml", "_res/f/c.xml", "_res/g/d.xml", "a.xml", vAir)), vRes.keySet());
    assertEquals("<doc><r refUri='_res/f/b.xml'/><r refUri='_res/f/c.xml#s1'/><r refUri='" + vAir + "'/></doc>", vRes.get("a.xml"));
    assertEquals("<doc><r refUri='../../a.xml'/></doc>", vRes.get("_res/f/b.xml"));
    // A root under another one is exported once, with the upper one.
    Map<String, String> vNested = unzip(export("param", "a", "refUris", "/f/a.xml\t/f", "mode", "rootAndRes"));
    assertTrue(vNested.containsKey("f/a.xml") && !vNested.containsKey("a.xml"), vNested.keySet().toString());
    // Imported below a folder: the references are resolved from there and written absolute.
    assertEquals(200, sSrv.callBytes(vScar, "import", "wspTarget", "c", "refUriTarget", "/in").statusCode());
    assertEquals("<doc><r refUri='/in/a.xml'/></doc>", get("c", "/in/_res/f/b.xml"));
    // No linkBroken in the full problem list means every link of /in/a.xml still resolves after
    // the import.
    assertTrue(sSrv.get("wspsrc", "param", "c", "refUri", "/in/a.xml", "format", "itemInfo", "allProblems", "true").body().indexOf("linkBroken") < 0);
  }

  @Test
  void copyAndSend() throws Exception {
    // CopyTo puts both items in c's /copies folder and rewrites their mutual links, so b.xml's
    // /f/a.xml becomes /copies/a.xml.
    HttpResponse<String> vResp = sSrv.post("export", "cdaction", "CopyTo", "param", "a", "refUris", "/f/a.xml\t/f/b.xml", "wspTarget", "c", "srcRefTarget", "/copies");
    assertEquals("{\"wspTarget\":\"c\",\"srcUris\":[\"/copies/a.xml\",\"/copies/b.xml\"]}", vResp.body());
    assertEquals("<doc><r refUri='/copies/a.xml'/></doc>", get("c", "/copies/b.xml"));
    // With Copy and a single item, srcRefTarget is the new item path, here /f/c2.xml.
    vResp = sSrv.post("export", "cdaction", "Copy", "param", "a", "refUris", "/f/c.xml", "wspTarget", "c", "srcRefTarget", "/f/c2.xml");
    assertEquals("{\"wspTarget\":\"c\",\"srcUris\":[\"/f/c2.xml\"]}", vResp.body());
    assertEquals("<doc id='s1'/>", get("c", "/f/c2.xml"));

    // The JSON body aims SendTo at this server's own import into c under /sent, so the result can
    // be checked by reading c.
    String vTarget = "{\"url\":\"" + sSrv.url("import", "wspTarget", "c", "refUriTarget", "/sent") + "\",\"contentType\":\"application/octet-stream\"}";
    // Sending folder /g delivers g/d.xml to /sent/g/d.xml. The answer carries the target's status
    // code.
    vResp = sSrv.call(false, "export", vTarget, "cdaction", "SendTo", "param", "a", "refUris", "/g");
    assertEquals("{\"statusCode\":200}", vResp.body());
    assertEquals("<doc>d</doc>", get("c", "/sent/g/d.xml"));
  }

  @Test
  void errors() throws Exception {
    // An unknown workspace gives the same JSON error text from import and from export.
    HttpResponse<byte[]> vResp = sSrv.callBytes(export("param", "a", "refUris", "/g"), "import", "wspTarget", "nope");
    assertEquals(500, vResp.statusCode());
    assertEquals("{\"error\":\"Workspace 'nope' unknown.\"}", new String(vResp.body(), StandardCharsets.UTF_8));
    assertEquals("{\"error\":\"Workspace 'nope' unknown.\"}", sSrv.get("export", "param", "nope").body());
    // Bytes that are not a zip are refused with 500.
    assertEquals(500, sSrv.callBytes("no zip".getBytes(), "import", "wspTarget", "b").statusCode());
    assertTrue(sSrv.get("export", "param", "a", "refUris", "/none").body().contains("Source not found: /none"));
    // A read-only folder refuses the new files.
    put("c", "/ro/old.xml", "<doc/>");
    // The file put just before makes /ro exist, so UpdateFields has a folder to mark read-only.
    sSrv.post("wspsrc", "cdaction", "UpdateFields", "param", "c", "refUri", "/ro", "updates", "{\"srcReadOnly\":true}");
    // The import still answers normally, but it lists the would-be path under rejected and imports
    // nothing.
    vResp = sSrv.callBytes(export("param", "a", "refUris", "/g"), "import", "wspTarget", "c", "refUriTarget", "/ro");
    assertEquals("{\"wspTarget\":\"c\",\"imported\":[],\"rejected\":[\"/ro/g/d.xml\"]}", new String(vResp.body(), StandardCharsets.UTF_8));
  }
}
