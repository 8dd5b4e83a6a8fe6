/*
 * Starts two servers with the same services, seeds workspace r on the remote one with two linked
 * items, and drives the local importServer service against it with Basic credentials. The check
 * and list actions report the remote status inside their JSON. The import action creates a local
 * workspace from r. Both servers are shared by the tests and closed at the end.
 */
package eu.velvevo.wsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Import of a workspace from another server started beside, signed in with Basic. */
class ImportServerTest {
  /**
   * Adds an HTTP client service and importServer, bound to repos, on top of the export and import
   * services.
   */
  static final String SERVICES = ExportImportTest.SERVICES
      + "<service loader='eu.velvevo.core.service.httpclient.SvcHttpClientLoader' code='httpClient'/>"
      + "<service loader='eu.velvevo.wsp.service.importserver.SvcImportServerLoader' code='importServer'><repository code='repos'/></service>";
  /**
   * Credentials of account ann that the remote accepts. The errors test swaps in a bad password to
   * get 401.
   */
  static final String ANN = "{\"authMode\":\"basic\",\"account\":\"ann\",\"pwd\":\"ann\"}";
  static WspTestServer sLocal;
  static WspTestServer sRemote;
  static String sRemoteUrl;

  @BeforeAll
  static void start() throws Exception {
    sRemote = new WspTestServer(SERVICES);
    sLocal = new WspTestServer(SERVICES);
    sRemoteUrl = sRemote.url("").replaceAll("/s/\\?$", "");
    assertEquals(200, sRemote.post("repos", "cdaction", "CreateWsp", "code", "r", "wspType", "{\"wspType\":{\"key\":\"demo\"}}").statusCode());
    ExportImportTest.put(sRemote, "r", "/f/a.xml", "<doc><r refUri='/f/b.xml'/></doc>");
    ExportImportTest.put(sRemote, "r", "/f/b.xml", "<doc/>");
  }

  @AfterAll
  static void stop() {
    sLocal.close();
    sRemote.close();
  }

  @Test
  void checkListAndImport() throws Exception {
    HttpResponse<String> vResp = sLocal.post("importServer", "cdaction", "CheckServer", "serverUrl", sRemoteUrl, "authData", ANN);
    // Given the bare base, CheckServer finds the service root at base + /s and reports its status.
    assertEquals("{\"foundUrl\":\"" + sRemoteUrl + "/s\",\"statusCode\":200}", vResp.body());
    // ListServerWsp is given the /s URL directly.
    vResp = sLocal.post("importServer", "cdaction", "ListServerWsp", "serverUrl", sRemoteUrl + "/s", "authData", ANN);
    assertTrue(vResp.body().startsWith("[{\"wspCd\":\"r\""), vResp.body());
    // createParams gives the local code and title, and the answer names the new workspace.
    vResp = sLocal.post("importServer", "cdaction", "ImportServerWsp", "serverUrl", sRemoteUrl, "authData", ANN, "fromWspCd", "r", "wspType", "demo",
        "createParams", "{\"code\":\"imported\",\"title\":\"From r\"}");
    assertEquals("{\"wspCd\":\"imported\"}", vResp.body());
    // Each item must read the same from r on the remote and from imported on the local server.
    for (String vUri : new String[] {"/f/a.xml", "/f/b.xml"}) {
      assertEquals(sRemote.get("wspsrc", "param", "r", "refUri", vUri, "format", "stream").body(), sLocal.get("wspsrc", "param", "imported", "refUri", vUri, "format", "stream").body());
    }
  }

  @Test
  void errors() throws Exception {
    String vWrong = "{\"authMode\":\"basic\",\"account\":\"ann\",\"pwd\":\"bad\"}";
    HttpResponse<String> vResp = sLocal.post("importServer", "cdaction", "CheckServer", "serverUrl", sRemoteUrl, "authData", vWrong);
    // With a wrong password the server is still found, and the 401 is reported inside the JSON.
    assertEquals("{\"foundUrl\":\"" + sRemoteUrl + "/s\",\"statusCode\":401}", vResp.body());
    vResp = sLocal.post("importServer", "cdaction", "ListServerWsp", "serverUrl", sRemoteUrl, "authData", vWrong);
    assertEquals("{\"statusCode\":401}", vResp.body());
    // Import turns the 401 into a 500 with a message that quotes it.
    vResp = sLocal.post("importServer", "cdaction", "ImportServerWsp", "serverUrl", sRemoteUrl, "authData", vWrong, "fromWspCd", "r", "wspType", "demo");
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("The server answers 401."), vResp.body());
    // An unknown remote workspace shows up as a 500 from the remote export.
    vResp = sLocal.post("importServer", "cdaction", "ImportServerWsp", "serverUrl", sRemoteUrl, "authData", ANN, "fromWspCd", "nope", "wspType", "demo");
    assertTrue(vResp.body().contains("Export of 'nope' answered 500"), vResp.body());
    // When nothing answers at the URL, CheckServer returns an error that names it.
    vResp = sLocal.post("importServer", "cdaction", "CheckServer", "serverUrl", "http://localhost:9", "authData", ANN);
    assertEquals("{\"error\":\"No server answers at 'http://localhost:9'.\"}", vResp.body());
  }
}
