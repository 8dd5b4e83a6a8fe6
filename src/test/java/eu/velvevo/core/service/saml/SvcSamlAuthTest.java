package eu.velvevo.core.service.saml;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.initapp.ScServer;
import eu.velvevo.commons.user.UserMgrInConf;
import eu.velvevo.stubs.idp.SamlIdpStandIn;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** SAML sign-in through the started server, with the stand-in identity provider. */
class SvcSamlAuthTest {
  static final HttpClient HTTP = HttpClient.newHttpClient();

  static HttpResponse<String> get(String pUrl) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create(pUrl)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /** The SAMLResponse that the provider posts back after signing in pAccount on service pSvc. */
  static String signIn(int pPort, String pSvc, String pAccount) throws Exception {
    HttpResponse<String> vLogin = get("http://localhost:" + pPort + "/s/" + pSvc);
    assertEquals(302, vLogin.statusCode());
    String vForm = get(vLogin.headers().firstValue("Location").orElseThrow() + "&account=" + pAccount).body();
    Matcher vM = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(vForm);
    assertTrue(vM.find(), vForm);
    return vM.group(1);
  }

  static HttpResponse<String> acs(int pPort, String pSvc, String pSamlResponse) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + pPort + "/s/" + pSvc + "?cdaction=Acs"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("SAMLResponse=" + URLEncoder.encode(pSamlResponse, StandardCharsets.UTF_8))).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void signInCreatesThenLogsIn() throws Exception {
    SamlIdpStandIn vIdp = SamlIdpStandIn.start(0).addAccount("alice", Map.of("mail", "alice@example.org")).addAccount("bob", Map.of());
    Path vDir = Files.createTempDirectory("saml");
    Path vConf = vDir.resolve("saml-universe.xml");
    Files.writeString(vDir.resolve("idp-metadata.xml"), get(vIdp.getEntityId()).body());
    Files.writeString(vConf, Files.readString(Path.of("src/test/java/eu/velvevo/core/service/saml/saml-universe.xml")).replace("@IDP@", vIdp.getEntityId()));
    System.setProperty("scserver.port", "0");
    ScServer vServer = ScServer.start(vConf);
    try {
      int vPort = vServer.getPort();
      // First sign-in creates the account from the assertion.
      HttpResponse<String> vJit = acs(vPort, "samlJit", signIn(vPort, "samlJit", "alice"));
      assertEquals(200, vJit.statusCode(), vJit.body());
      assertEquals("{\"account\":\"alice\",\"authMethod\":\"standin\"}", vJit.body());
      assertEquals("alice@example.org", vServer.getUniverse().getUser("alice").getExtendedProperty("email"));
      // Its cookie carries a session of alice: given role r, she may call the spell checker; no one else.
      ((UserMgrInConf.User) vServer.getUniverse().getUser("alice")).getUserRoles().add("r");
      System.setProperty("scserver.security.enhanced", "true");
      String vSpell = "http://localhost:" + vPort + "/s/spellchecker";
      String vCookie = vJit.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
      assertEquals(200, HTTP.send(HttpRequest.newBuilder(URI.create(vSpell)).header("Cookie", vCookie).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
      assertEquals(403, get(vSpell).statusCode());
      // The login-only service now finds it.
      assertEquals(200, acs(vPort, "samlLogin", signIn(vPort, "samlLogin", "alice")).statusCode());

      // A local account not made through this provider is refused.
      vIdp.addAccount("carol", Map.of());
      assertEquals("http://localhost/signin-failed?samlError=otherFailure",
          acs(vPort, "samlLogin", signIn(vPort, "samlLogin", "carol")).headers().firstValue("Location").orElseThrow());
      // The provider read from a local metadata file.
      assertEquals(200, acs(vPort, "samlLocalMd", signIn(vPort, "samlLocalMd", "alice")).statusCode());
      // An account unknown here is refused by the login-only service.
      HttpResponse<String> vUnknown = acs(vPort, "samlLogin", signIn(vPort, "samlLogin", "bob"));
      assertEquals(302, vUnknown.statusCode());
      assertEquals("http://localhost/signin-failed?samlError=accountNotFound", vUnknown.headers().firstValue("Location").orElseThrow());
      // A response altered after signing is refused.
      String vXml = new String(Base64.getDecoder().decode(signIn(vPort, "samlJit", "bob")), StandardCharsets.UTF_8);
      HttpResponse<String> vForged = acs(vPort, "samlJit", Base64.getEncoder().encodeToString(vXml.replace(">bob<", ">alice<").getBytes(StandardCharsets.UTF_8)));
      assertEquals(403, vForged.statusCode());
      assertEquals("{\"samlError\":\"badResponse\"}", vForged.body());
      assertTrue(vForged.headers().firstValue("Set-Cookie").isEmpty());
      // An account the provider does not know: its signed refusal.
      assertEquals("{\"samlError\":\"authnFailed\"}", acs(vPort, "samlJit", signIn(vPort, "samlJit", "nobody")).body());
    } finally {
      System.clearProperty("scserver.security.enhanced");
      vServer.stop();
      vIdp.stop();
      Files.deleteIfExists(vConf);
      Files.deleteIfExists(vDir.resolve("idp-metadata.xml"));
      Files.deleteIfExists(vDir);
    }
  }
}
