/*
 * Tests img2img through a running server. Each test starts it from CONF in a temporary folder,
 * creates workspace w, stores an image with PutSrc, and fetches it from wspsrc as a stream. The
 * fetch carries a transform query with the tfm name, size rules, an output type and, for DIMS, an
 * output pattern. The first test checks resizing, a text report of dimensions and the 422 status
 * on failure. The second checks that an Exif orientation is applied before sizing.
 */
package eu.velvevo.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.initapp.ScServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Images resized by the transform service, through the workspace source service. */
class TransformImgTest {
  /**
   * Single quotes keep the XML inside a Java string; no port is fixed here, and call reads the
   * real one with getPort.
   */
  static final String CONF = "<universe code='test' port='0'>"
      + "<execFrame class='eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet' code='http' publicRootUrl='http://localhost' servletMapping='/s'/>"
      + "<service loader='eu.velvevo.core.service.transform.SvcTransformMgrLoader' code='transform'/>"
      + "<service loader='eu.velvevo.wsp.repos.SvcRepositoryLoader' code='repos'><fsWspProvider folder='wsp'/></service>"
      + "<service loader='eu.velvevo.wsp.service.wspsrc.SvcWspSrcLoader' code='wspsrc'><repository code='repos'/></service>"
      + "</universe>";

  final HttpClient fClient = HttpClient.newHttpClient();

  HttpResponse<byte[]> call(ScServer pSrv, byte[] pBody, String... pParams) throws Exception {
    // pParams[0] is the service and the rest are key and value pairs, so an odd count after it
    // reads past the array and throws; ("wspsrc", "param", "w") gives /s/wspsrc?param=w& with the
    // trailing & left on.
    StringBuilder vUrl = new StringBuilder("http://localhost:" + pSrv.getPort() + "/s/" + pParams[0] + "?");
    for (int i = 1; i < pParams.length; i += 2) vUrl.append(pParams[i]).append('=').append(URLEncoder.encode(pParams[i + 1], StandardCharsets.UTF_8)).append('&');
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(vUrl.toString()));
    // A null body sends GET; any array, even an empty one, POST.
    vReq = pBody == null ? vReq.GET() : vReq.POST(HttpRequest.BodyPublishers.ofByteArray(pBody));
    return fClient.send(vReq.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /** A server of CONF in pDir with the workspace "w". */
  ScServer startWithWsp(Path pDir) throws Exception {
    Files.writeString(pDir.resolve("universe.xml"), CONF);
    // The property is global to the JVM and stays set after the test.
    System.setProperty("scserver.port", "0");
    ScServer vSrv = ScServer.start(pDir.resolve("universe.xml"));
    // The workspace must exist before PutSrc, so any status but 200 fails the setup.
    assertEquals(200, call(vSrv, new byte[0], "repos", "cdaction", "CreateWsp", "code", "w", "wspType", "{\"wspType\":{\"key\":\"demo\"}}").statusCode());
    return vSrv;
  }

  @Test
  void resizeAndDims(@TempDir Path pDir) throws Exception {
    ScServer vSrv = startWithWsp(pDir);
    try {
      BufferedImage vImg = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
      vImg.setRGB(10, 10, 0xff0000);
      ByteArrayOutputStream vPng = new ByteArrayOutputStream();
      ImageIO.write(vImg, "png", vPng);
      assertEquals(200, call(vSrv, vPng.toByteArray(), "wspsrc", "cdaction", "PutSrc", "param", "w", "refUri", "/img/photo.png").statusCode());

      // The transform value is itself a query string, so its sizeRules are encoded once inside it
      // and the whole value again by call.
      HttpResponse<byte[]> vResp = call(vSrv, null, "wspsrc", "param", "w", "refUri", "/img/photo.png", "format", "stream",
          "transform", "tfm=img2img&sizeRules=" + URLEncoder.encode("Px(Bounds(maxW'100'))", StandardCharsets.UTF_8) + "&outType=jpeg");
      assertEquals(200, vResp.statusCode());
      assertEquals("image/jpeg", vResp.headers().firstValue("Content-Type").orElse(null));
      BufferedImage vOut = ImageIO.read(new ByteArrayInputStream(vResp.body()));
      assertEquals(100, vOut.getWidth());
      // The ratio is kept: 400 by 200 bounded to width 100 gives 100 by 50.
      assertEquals(50, vOut.getHeight());

      // Equal minW and maxW force a width of 800 from a 400-wide source, so the height doubles to
      // 400; with DIMS the reply is text built from outRules, not an image.
      vResp = call(vSrv, null, "wspsrc", "param", "w", "refUri", "/img/photo.png", "format", "stream",
          "transform", "tfm=img2img&outType=DIMS&sizeRules=" + URLEncoder.encode("Px(Bounds(minW'800'maxW'800'))", StandardCharsets.UTF_8)
              + "&outRules=" + URLEncoder.encode("Str(pattern'!wpx x !hpx, !wcm cm, !rot(true,false)')", StandardCharsets.UTF_8));
      // !rot(true,false) yields its second word for an image that is not turned, as the second
      // test yields the first for one that is.
      assertEquals("800 x 400, 21.17 cm, false", new String(vResp.body(), StandardCharsets.UTF_8));

      // Rules that do not parse, and a content that is no image: the transform fails.
      assertEquals(422, call(vSrv, null, "wspsrc", "param", "w", "refUri", "/img/photo.png", "format", "stream", "transform", "tfm=img2img&sizeRules=Px(Bounds(").statusCode());
      // The upload's status is not checked; bad.png holds plain text under an image name.
      call(vSrv, "not an image".getBytes(), "wspsrc", "cdaction", "PutSrc", "param", "w", "refUri", "/img/bad.png");
      assertEquals(422, call(vSrv, null, "wspsrc", "param", "w", "refUri", "/img/bad.png", "format", "stream", "transform", "tfm=img2img").statusCode());
    } finally {
      vSrv.stop();
    }
  }

  @Test
  void jpegOrientation(@TempDir Path pDir) throws Exception {
    ScServer vSrv = startWithWsp(pDir);
    try {
      // Stored 40 x 20, its left half red; an Exif segment after the JFIF one (bytes 2-19) tells orientation 6 (a quarter clockwise).
      BufferedImage vImg = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < 40; x++) for (int y = 0; y < 20; y++) vImg.setRGB(x, y, x < 20 ? 0xff0000 : 0xffffff);
      ByteArrayOutputStream vJpg = new ByteArrayOutputStream();
      ImageIO.write(vImg, "jpeg", vJpg);
      byte[] vApp1 = {(byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
      ByteArrayOutputStream vBody = new ByteArrayOutputStream();
      // The encoder's first 20 bytes, then vApp1, then the rest, so the stored file is that JPEG
      // with one segment more.
      vBody.write(vJpg.toByteArray(), 0, 20);
      vBody.write(vApp1);
      vBody.write(vJpg.toByteArray(), 20, vJpg.size() - 20);
      call(vSrv, vBody.toByteArray(), "wspsrc", "cdaction", "PutSrc", "param", "w", "refUri", "/photo.jpg");

      HttpResponse<byte[]> vResp = call(vSrv, null, "wspsrc", "param", "w", "refUri", "/photo.jpg", "format", "stream",
          "transform", "tfm=img2img&outType=DIMS&outRules=" + URLEncoder.encode("Str(pattern'!wpx x !hpx !rot(turned,straight)')", StandardCharsets.UTF_8));
      // Width and height are reported swapped, 40 by 20 stored becoming 20 by 40, and the first
      // !rot word is chosen.
      assertEquals("20 x 40 turned", new String(vResp.body(), StandardCharsets.UTF_8));
      // Resized as displayed: 10 x 20, the red half on top.
      vResp = call(vSrv, null, "wspsrc", "param", "w", "refUri", "/photo.jpg", "format", "stream",
          "transform", "tfm=img2img&outType=png&sizeRules=" + URLEncoder.encode("Px(Bounds(maxW'10'))", StandardCharsets.UTF_8));
      BufferedImage vOut = ImageIO.read(new ByteArrayInputStream(vResp.body()));
      assertEquals(List.of(10, 20), List.of(vOut.getWidth(), vOut.getHeight()));
      // In the 10 by 20 result, (5, 3) lies in the top half and must be red, with little green,
      // while (5, 16) lies in the bottom half and must be white, with much green.
      assertTrue(new Color(vOut.getRGB(5, 3)).getGreen() < 80 && new Color(vOut.getRGB(5, 16)).getGreen() > 180);
    } finally {
      vSrv.stop();
    }
  }
}
