/*
 * Starts a server from the R driver configuration on a free port and drives it over HTTP. A GET
 * lists the algorithms, a Run POST executes one with its JSON param URL-encoded in the query, and
 * every failure is answered with status 500 and a message in the body. A second service, noR,
 * shows the answer when R cannot be started.
 */
package eu.velvevo.core.service.rdriver;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.initapp.ScServer;
import eu.velvevo.commons.syntax.json.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** R algorithms run by the R driver service through the started server (needs Rscript, from r-base-core). */
class SvcRDriverTest {

  /**
   * Sends a POST with no body; all arguments travel in the query string.
   */
  static HttpResponse<String> post(int pPort, String pQuery) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + pPort + "/s/" + pQuery))
        .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void runAlgorithms() throws Exception {
    // Port 0 makes the server pick a free port, read back with getPort.
    System.setProperty("scserver.port", "0");
    ScServer vServer = ScServer.start(Path.of("src/test/java/eu/velvevo/core/service/rdriver/rdriver-universe.xml"));
    try {
      int vPort = vServer.getPort();
      HttpResponse<String> vList = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + vPort + "/s/rdriver")).build(),
          HttpResponse.BodyHandlers.ofString());
      // A plain GET answers the algorithm names as a JSON list.
      assertEquals(List.of("summary", "fail"), new JsonParser().parseValue(vList.body()));

      HttpResponse<String> vRun = post(vPort, "rdriver?cdaction=Run&algo=summary&param=" + URLEncoder.encode("{\"x\":[1,2,3]}", StandardCharsets.UTF_8));
      assertEquals(200, vRun.statusCode(), vRun.body());
      // JsonParser gives numbers as doubles: for x = [1,2,3], n is 3, the mean is 6 / 3 = 2 and
      // the sample standard deviation is the square root of (1 + 0 + 1) / 2 = 1.
      assertEquals(Map.of("result", Map.of("n", 3.0, "mean", 2.0, "sd", 1.0, "rows", 3.0)), new JsonParser().parseValue(vRun.body()));

      // A non-numeric x fails, and the message about it is passed through in the 500 body.
      HttpResponse<String> vBad = post(vPort, "rdriver?cdaction=Run&algo=summary&param=" + URLEncoder.encode("{\"x\":\"a\"}", StandardCharsets.UTF_8));
      assertEquals(500, vBad.statusCode());
      assertTrue(vBad.body().contains("x must hold numbers"), vBad.body());
      HttpResponse<String> vFail = post(vPort, "rdriver?cdaction=Run&algo=fail");
      assertTrue(vFail.statusCode() == 500 && vFail.body().contains("boom"), vFail.body());
      HttpResponse<String> vUnknown = post(vPort, "rdriver?cdaction=Run&algo=nope");
      assertTrue(vUnknown.statusCode() == 500 && vUnknown.body().contains("Unknown R algorithm"), vUnknown.body());
      // The noR service answers the same request with a launch failure instead of a result.
      HttpResponse<String> vNoR = post(vPort, "noR?cdaction=Run&algo=summary&param=" + URLEncoder.encode("{\"x\":1}", StandardCharsets.UTF_8));
      assertTrue(vNoR.statusCode() == 500 && vNoR.body().contains("R cannot be launched"), vNoR.body());
    } finally {
      vServer.stop();
    }
  }
}
