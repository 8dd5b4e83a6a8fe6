/*
 * Runs batch scripts against one server shared by every test. Its services add remote content,
 * import, and a batch service that knows three task element names. Setup creates workspace a
 * holding one item, then creates a draft workspace d whose wspRef is a. That state carries over
 * between tests, so commitAndRevertDraft leaves a's item at v2 for any test that runs later. Each
 * script is posted as the body of the batch Run action, and the answer body lists each task with
 * its status.
 */
package eu.velvevo.wsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The batch service: draft tasks (commit, revert) run through POST /s/batch, and its errors. */
class BatchTest {
  /**
   * Each script element (batch, drfState, sendRequest) is resolved through the task entries here.
   * Any other element name makes the whole run answer 500, as the errors test shows.
   */
  static final String SERVICES = "<service loader='eu.velvevo.core.service.remotecontent.SvcRemoteContentLoader' code='remoteContent'/>"
      + "<service loader='eu.velvevo.wsp.service.importer.SvcImportLoader' code='import'><repository code='repos'/></service>"
      + "<service loader='eu.velvevo.core.service.batch.SvcBatchLoader' code='batch' contextClass='eu.velvevo.wsp.service.batch.BatchWspContext'>"
      + "<task localName='batch' class='eu.velvevo.core.service.batch.tasks.SequenceTask'/>"
      + "<task localName='drfState' class='eu.velvevo.wsp.service.batch.tasks.DrfStateTask'/>"
      + "<task localName='sendRequest' class='eu.velvevo.wsp.service.batch.tasks.SendRequestTask'/></service>";
  /**
   * Started once in start and closed in stop, so every test sees the workspaces and edits left by
   * the others.
   */
  static WspTestServer sSrv;

  @BeforeAll
  static void start() throws Exception {
    sSrv = new WspTestServer(SERVICES);
    assertEquals(200, sSrv.post("repos", "cdaction", "CreateWsp", "code", "a", "wspType", "{\"wspType\":{\"key\":\"demo\"}}").statusCode());
    put("a", "/f/a.xml", "<doc>v1</doc>");
    // The draft is created on the provider with the same type object as a and with wspRef naming
    // a. The commit test relies on this when it reads d's edit back from a.
    IRepository vRepos = (IRepository) sSrv.fServer.getUniverse().getService("repos");
    IWspDefinition vDefA = vRepos.getWspProvider().getWspDefinition("a");
    vRepos.getWspProvider().createWsp(Map.of("code", "d", "title", "draft", "wspRef", "a"), vDefA.getWspType());
  }

  @AfterAll
  static void stop() {
    sSrv.close();
  }

  /**
   * Sends pBody as the request body of PutSrc and fails the test unless the answer is 200.
   */
  static void put(String pWsp, String pUri, String pBody) throws Exception {
    assertEquals(200, sSrv.call(false, "wspsrc", pBody, "cdaction", "PutSrc", "param", pWsp, "refUri", pUri).statusCode());
  }

  /**
   * With format=stream the body equals the text earlier given to put, so tests can compare it with
   * plain strings.
   */
  static String get(String pWsp, String pRef) throws Exception {
    return sSrv.get("wspsrc", "param", pWsp, "refUri", pRef, "format", "stream").body();
  }

  /**
   * Returns the response whatever its status, so tests can assert on failures as well as
   * successes.
   */
  static HttpResponse<String> batch(String pScript) throws Exception {
    return sSrv.call(false, "batch", pScript, "cdaction", "Run");
  }

  @Test
  void commitAndRevertDraft() throws Exception {
    // Before any edit in d, the draft shows a's v1.
    assertEquals("<doc>v1</doc>", get("d", "/f/a.xml"));
    put("d", "/f/a.xml", "<doc>v2</doc>");
    // The commit writes d's v2 into a, as the later read of a shows. The answer marks the task
    // Finished and names the node and the draft workspace.
    HttpResponse<String> vResp = batch("<batch><drfState wspCode='d' itemUri='/f/a.xml' do='commit'/></batch>");
    assertEquals(200, vResp.statusCode(), vResp.body());
    assertTrue(vResp.body().contains("status=\"Finished\" srcNode=\"/f/a.xml\" wsp=\"d\""), vResp.body());
    assertEquals("<doc>v2</doc>", get("a", "/f/a.xml"));

    put("d", "/f/a.xml", "<doc>v3</doc>");
    // A lone task also runs without the batch wrapper. Revert drops d's v3 and brings back v2, the
    // value the commit just gave a.
    assertEquals(200, batch("<drfState wspCode='d' itemUri='/f/a.xml' do='revert'/>").statusCode());
    assertEquals("<doc>v2</doc>", get("d", "/f/a.xml"));
  }

  @Test
  void sendScar() throws Exception {
    // Typed as a .scar, the server's own import reads it as an archive.
    String vImport = "http://localhost:" + sSrv.fServer.getPort() + "/s/import?wspTarget=a&amp;refUriTarget=/in";
    // The &amp; is needed because the URL sits inside an XML attribute of the script. This first
    // target is the server's own import into a under /in, and respStatus 200 shows it accepted the
    // archive.
    assertTrue(batch("<sendRequest url='" + vImport + "' scarRootSrcUri='/f/a.xml'/>").body().contains("status=\"Finished\" respStatus=\"200\""));
    // A second HTTP server on a free port (0) keeps the bytes it receives and answers 204 with no
    // body (-1).
    HttpServer vTarget = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // A one-slot array lets the handler lambda pass the received bytes back to the test.
    byte[][] vReceived = new byte[1][];
    vTarget.createContext("/in", pEx -> {
      vReceived[0] = pEx.getRequestBody().readAllBytes();
      pEx.sendResponseHeaders(204, -1);
      pEx.close();
    });
    vTarget.start();
    try {
      String vBase = "http://localhost:" + vTarget.getAddress().getPort();
      HttpResponse<String> vResp = batch("<sendRequest url='" + vBase + "/in' scarRootSrcUri='/f/a.xml'/>");
      assertEquals(200, vResp.statusCode(), vResp.body());
      // The first entry of the sent archive is .wsporigin, and it names /f/a.xml as the root.
      try (ZipInputStream vZip = new ZipInputStream(new ByteArrayInputStream(vReceived[0]))) {
        assertEquals(".wsporigin", vZip.getNextEntry().getName());
        assertTrue(new String(vZip.readAllBytes(), StandardCharsets.UTF_8).contains("<root srcUri=\"/f/a.xml\"/>"));
      }
      // Without scarRootSrcUri, the request goes to a path with no handler. The JDK server answers
      // 404, and the batch turns that into a 500 naming the status.
      vResp = batch("<sendRequest url='" + vBase + "/nothing'/>");
      assertEquals(500, vResp.statusCode());
      assertTrue(vResp.body().contains("HTTP status 404"), vResp.body());
    } finally {
      // stop(0) shuts the target down at once, even when an assert above has thrown.
      vTarget.stop(0);
    }
  }

  @Test
  void errors() throws Exception {
    // Not a draft: the task fails, the batch stops there.
    HttpResponse<String> vResp = batch("<batch><drfState wspCode='a' itemUri='/f/a.xml'/><drfState wspCode='d' itemUri='/f/a.xml'/></batch>");
    // The first task targets a, which is not a draft, so it fails. The second task is still listed
    // as Waiting, showing that it never ran.
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("Not a node of a draft workspace"), vResp.body());
    assertTrue(vResp.body().contains("status=\"Waiting\""), vResp.body());
    // An unknown workspace code is reported with the code in the message.
    assertTrue(batch("<drfState wspCode='zz' itemUri='/f/a.xml'/>").body().contains("Workspace not found: zz"));
    // An element name with no task entry fails the run.
    assertEquals(500, batch("<unknownTask/>").statusCode());
  }
}
