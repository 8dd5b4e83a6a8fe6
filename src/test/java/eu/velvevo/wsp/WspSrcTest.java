/*
 * Exercises the workspace source service over HTTP on one server started once for the class, with
 * a workspace "w" created in start. Each test writes items under its own folder (/f, /t, /m, /r)
 * with put. It then reads them back with get calls whose params pick the fields, output format and
 * depth, and checks status codes and exact JSON or XML bodies. group pulls a capture out of one
 * answer, such as an id, so it can be passed as refUri to the next call. The server and workspace
 * are shared, so items one test writes stay visible to the others.
 */
package eu.velvevo.wsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Items through the workspace source service, and references to them. */
class WspSrcTest {
  /**
   * Set in start before any test runs and closed in stop after all of them; every helper and test
   * goes through this one instance.
   */
  static WspTestServer sSrv;

  @BeforeAll
  static void start() throws Exception {
    sSrv = new WspTestServer();
    // Creates workspace "w" of type "demo". Every later call names it with param=w, so a non-200
    // answer here fails the class before any test runs.
    assertEquals(200, sSrv.post("repos", "cdaction", "CreateWsp", "code", "w", "wspType", "{\"wspType\":{\"key\":\"demo\"}}").statusCode());
  }

  @AfterAll
  static void stop() {
    sSrv.close();
  }

  /**
   * Sends pBody as the content of item pUri by POST with PutSrc. fields=srcUri*srcSt limits the
   * JSON answer to those two fields, for example {"srcUri":"/f/a.xml","srcSt":1}.
   */
  static HttpResponse<String> put(String pUri, String pBody) throws Exception {
    return sSrv.call(false, "wspsrc", pBody, "cdaction", "PutSrc", "param", "w", "refUri", pUri, "fields", "srcUri*srcSt");
  }

  /**
   * Fails the test, with the whole text as its message, when the pattern finds nothing. Otherwise
   * it returns capture group 1 of the first match, for example "id:abc" out of "srcId":"id:abc".
   */
  static String group(String pRegex, String pText) {
    Matcher vM = Pattern.compile(pRegex).matcher(pText);
    assertTrue(vM.find(), pText);
    return vM.group(1);
  }

  @Test
  void readWriteAndIds() throws Exception {
    HttpResponse<String> vResp = put("/f/a.xml", "<doc><ref refUri='b.xml'/></doc>");
    assertEquals("{\"srcUri\":\"/f/a.xml\",\"srcSt\":1}", vResp.body());
    // The srcId read from this answer is then used in place of the path as refUri, and it must
    // resolve back to /f/a.xml.
    vResp = sSrv.get("wspsrc", "param", "w", "refUri", "/f/a.xml", "fields", "srcNm*srcId", "forceId", "");
    String vId = group("\"srcId\":\"(id:[A-Za-z0-9]+)\"", vResp.body());
    vResp = sSrv.get("wspsrc", "param", "w", "refUri", vId, "fields", "srcUri*srcCtId");
    assertTrue(vResp.body().startsWith("{\"srcUri\":\"/f/a.xml\""), vResp.body());
    // A content id (prefix ctid:) is a third kind of reference. It must also resolve back to the
    // same item path.
    String vCtId = group("\"srcCtId\":\"(ctid:[A-Za-z0-9]+)\"", vResp.body());
    assertTrue(sSrv.get("wspsrc", "param", "w", "refUri", vCtId, "fields", "srcUri").body().contains("/f/a.xml"));
    // With depth 1 and XML format, the folder entry nests the entries of its children. endsWith
    // ignores whatever comes before the root entry.
    vResp = sSrv.get("wspsrc", "param", "w", "refUri", "/f", "fields", "srcUri", "format", "XML", "depth", "1");
    assertTrue(vResp.body().endsWith("<entry srcUri=\"/f\"><entry srcUri=\"/f/a.xml\"/></entry>"), vResp.body());
    // format=stream answers the raw stored content as the body. The Content-Type is probed from
    // that content, and the asked fields come back in the X-SCFIELDS header instead.
    vResp = sSrv.get("wspsrc", "param", "w", "refUri", "/f/a.xml", "format", "stream", "probeContentType", "true", "fields", "srcNm");
    assertEquals("<doc><ref refUri='b.xml'/></doc>", vResp.body());
    assertTrue(vResp.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
    assertEquals("{\"srcNm\":\"a.xml\"}", vResp.headers().firstValue("X-SCFIELDS").orElse(null));
    // format=filePath answers a path on the server's disk; the check is that a regular file exists
    // there.
    vResp = sSrv.get("wspsrc", "param", "w", "refUri", "/f/a.xml", "format", "filePath");
    assertTrue(Files.isRegularFile(java.nio.file.Path.of(vResp.body())), vResp.body());
    // An unknown reference.
    vResp = sSrv.get("wspsrc", "param", "w", "refUri", "id:nope", "fields", "srcUri");
    // An id with no item behind it gives 500, with a message that names the reference.
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("Source not found: id:nope"), vResp.body());
    // A URI out of the tree.
    assertEquals(500, sSrv.get("wspsrc", "param", "w", "refUri", "/../../universe.xml", "format", "stream").statusCode());
  }

  @Test
  void trashAndItems() throws Exception {
    // b.xml carries the anchor s1 that c.xml points at with '#s1'. bad.xml is left unclosed so
    // that it cannot be parsed as XML.
    put("/t/b.xml", "<doc id='s1'/>");
    put("/t/c.xml", "<doc><x refUri='/t/b.xml#s1'/><y refUri='missing.xml'/></doc>");
    put("/t/bad.xml", "<doc>");
    HttpResponse<String> vResp = sSrv.get("wspsrc", "param", "w", "refUri", "/t/bad.xml", "format", "itemInfo");
    // Even though it fails to parse, the item is stored (srcSt 1), and itemInfo lists an
    // xmlMalformed error first in cPbs.
    assertTrue(vResp.body().startsWith("{\"srcUri\":\"/t/bad.xml\",\"srcSt\":1,\"cPbs\":[{\"ty\":\"error\",\"code\":\"xmlMalformed\""), vResp.body());
    vResp = sSrv.get("wspsrc", "param", "w", "refUri", "/t/c.xml", "format", "itemInfo", "allProblems", "true");
    // With allProblems, the reference to missing.xml, which has no item, is reported as linkBroken
    // with the target in details.
    assertTrue(vResp.body().contains("\"code\":\"linkBroken\"") && vResp.body().contains("\"details\":\"missing.xml\""), vResp.body());
    vResp = sSrv.get("wspsrc", "param", "w", "refUri", "/t/c.xml", "format", "itemNetJson", "fields", "srcUri");
    // Only link x, which reaches an existing item, is listed. Its target shows as /t/b.xml with
    // the #s1 fragment gone, and the broken link y is absent.
    assertEquals("{\"src\":{\"srcUri\":\"/t/c.xml\"},\"lnks\":[{\"nm\":\"x\",\"src\":{\"srcUri\":\"/t/b.xml\"}}]}", vResp.body());
    vResp = sSrv.get("wspsrc", "param", "w", "refUri", "/t/b.xml", "format", "itemNetJson", "fields", "srcUri", "dir", "asc");
    // With dir=asc the same link x is seen from its target: b.xml lists c.xml, the item that
    // refers to it.
    assertEquals("{\"src\":{\"srcUri\":\"/t/b.xml\"},\"lnks\":[{\"nm\":\"x\",\"src\":{\"srcUri\":\"/t/c.xml\"}}]}", vResp.body());

    vResp = sSrv.post("wspsrc", "cdaction", "UpdateFields", "param", "w", "refUri", "/t/b.xml", "updates", "{\"srcTrashed\":true}", "fields", "srcTrashed");
    assertEquals("{\"srcTrashed\":true}", vResp.body());
    // A trashed source.
    assertEquals(404, sSrv.get("wspsrc", "param", "w", "refUri", "/t/b.xml", "format", "stream", "srcTrashed", "false").statusCode());
    // The srcTrashed=false filter hides the trashed item: the answer is 404, or 204 when the "204"
    // param is also given.
    assertEquals(204, sSrv.get("wspsrc", "param", "w", "refUri", "/t/b.xml", "format", "stream", "srcTrashed", "false", "204", "").statusCode());
    // Without the filter, the trashed item still streams with 200.
    assertEquals(200, sSrv.get("wspsrc", "param", "w", "refUri", "/t/b.xml", "format", "stream").statusCode());
    // Asking for the transform tfm=img on this item answers 422.
    assertEquals(422, sSrv.get("wspsrc", "param", "w", "refUri", "/t/b.xml", "format", "stream", "transform", "tfm=img").statusCode());
  }

  @Test
  void copyMoveAirAndDelete() throws Exception {
    put("/m/a.txt", "A");
    // CopyTo keeps the file name inside the target folder and answers the new URI.
    HttpResponse<String> vResp = sSrv.post("wspsrc", "cdaction", "CopyTo", "param", "w", "refUris", "/m/a.txt", "toUri", "/m2");
    assertEquals("/m2/a.txt", vResp.body());
    // MoveTo with newName moves and renames in one call: /m2/a.txt becomes /m/b.txt.
    vResp = sSrv.post("wspsrc", "cdaction", "MoveTo", "param", "w", "refUri", "/m2/a.txt", "toUri", "/m", "newName", "b.txt");
    assertEquals("/m/b.txt", vResp.body());
    vResp = sSrv.post("wspsrc", "cdaction", "MoveToAir", "param", "w", "refUri", "/m/b.txt", "fields", "srcUri*srcId");
    String vId = group("\"srcId\":\"(id:[A-Za-z0-9]+)\"", vResp.body());
    // The item now sits under /.air/, named by its id without the 3-character "id:" prefix plus
    // its extension. For example, id:X7 gives /.air/X7.txt.
    assertTrue(vResp.body().contains("\"srcUri\":\"/.air/" + vId.substring(3) + ".txt\""), vResp.body());
    vResp = sSrv.get("wspsrc", "param", "w", "refUri", "/m", "fields", "srcNm", "depth", "1");
    // After the move, /m keeps only a.txt, the original that CopyTo left in place.
    assertEquals("{\"srcNm\":\"m\",\"ch\":[{\"srcNm\":\"a.txt\"}]}", vResp.body());
    // The body "air" becomes the content of a new item with extension txt; its id is then streamed
    // back.
    vResp = sSrv.call(false, "wspsrc", "air", "cdaction", "CreateAirItem", "param", "w", "ext", "txt", "fields", "srcId");
    String vAirId = group("\"srcId\":\"(id:[A-Za-z0-9]+)\"", vResp.body());
    assertEquals("air", sSrv.get("wspsrc", "param", "w", "refUri", vAirId, "format", "stream").body());
    // refUris holds several references separated by a tab. The answer has one entry per reference,
    // in order, and srcSt -1 marks each as deleted.
    vResp = sSrv.post("wspsrc", "cdaction", "Delete", "param", "w", "refUris", "/m\t" + vAirId, "fields", "srcSt");
    assertEquals("[{\"srcSt\":-1},{\"srcSt\":-1}]", vResp.body());
    // A second Delete of /m, which is already deleted, answers 500.
    assertEquals(500, sSrv.post("wspsrc", "cdaction", "Delete", "param", "w", "refUri", "/m").statusCode());
  }

  @Test
  void cidEndPointsAndRoles() throws Exception {
    put("/r/a.xml", "<doc/>");
    // Sent without expectedCidEndPoints, this first update on an item with no end points succeeds.
    // The next call omits it too and gets 409, so once a value is set, every change has to name
    // the current list.
    HttpResponse<String> vResp = sSrv.post("wspsrc", "cdaction", "UpdateCidEndPoints", "param", "w", "refUri", "/r/a.xml", "cidEndPoints", "[\"https://cid.example/1\"]", "fields", "cidEndPoints");
    assertEquals("{\"cidEndPoints\":[\"https://cid.example/1\"]}", vResp.body());
    // A conflict: the expected value is no longer the current one.
    vResp = sSrv.post("wspsrc", "cdaction", "UpdateCidEndPoints", "param", "w", "refUri", "/r/a.xml", "cidEndPoints", "[]", "fields", "cidEndPoints");
    assertEquals(409, vResp.statusCode());
    // The 409 answer carries the current value, which gives the caller what to send as
    // expectedCidEndPoints.
    assertEquals("{\"cidEndPoints\":[\"https://cid.example/1\"]}", vResp.body());
    vResp = sSrv.post("wspsrc", "cdaction", "UpdateCidEndPoints", "param", "w", "refUri", "/r/a.xml", "cidEndPoints", "[]", "expectedCidEndPoints", "[\"https://cid.example/1\"]", "fields", "cidEndPoints");
    assertEquals("{\"cidEndPoints\":[]}", vResp.body());

    vResp = sSrv.post("wspsrc", "cdaction", "SetSpecifiedRoles", "param", "w", "refUri", "/r", "roles", "{\"ann\":{\"allowedRoles\":[\"author\"],\"deniedRoles\":[\"reader\"]}}");
    // The answer for ann repeats the given lists and adds an empty inheritedRoles list.
    assertEquals("{\"ann\":{\"allowedRoles\":[\"author\"],\"deniedRoles\":[\"reader\"],\"inheritedRoles\":[]}}", vResp.body());
    vResp = sSrv.get("wspsrc", "param", "w", "refUri", "/r/a.xml", "format", "specifiedRoles", "forUser", "ann");
    // On the child item, ann's allowed role from folder /r shows up only as inheritedRoles. Her
    // own lists are empty, and the denied role "reader" is not inherited.
    assertEquals("{\"ann\":{\"allowedRoles\":[],\"deniedRoles\":[],\"inheritedRoles\":[\"author\"]}}", vResp.body());
    vResp = sSrv.get("wspsrc", "param", "w", "refUri", "/r", "format", "specifiedRoles", "forUser", "bob");
    // bob has no account in this universe, so the answer flags userUnknown and gives no
    // inheritedRoles.
    assertEquals("{\"bob\":{\"allowedRoles\":[],\"deniedRoles\":[],\"userUnknown\":true}}", vResp.body());
  }
}
