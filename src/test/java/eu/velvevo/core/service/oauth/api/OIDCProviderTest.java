package eu.velvevo.core.service.oauth.api;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.stubs.idp.OidcStandIn;

import java.io.StringReader;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** OIDCProvider against the stand-in provider: discovery, code flow, ID-token check, logout URL. */
class OIDCProviderTest {
  static final String CALLBACK = "http://localhost/s/auth/back";

  /**
   * Opens the authorization URL with a login_hint naming the account to sign in and returns the
   * Location of the 302 answer, which is the callback carrying a code or an error. A default
   * HttpClient never follows redirects, so the 302 itself is seen.
   */
  static String authorize(OIDCProvider pProvider, String pAccount) throws Exception {
    HttpResponse<Void> vResp = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(pProvider.getAuthorizationUrl(CALLBACK, "st1") + "&login_hint=" + pAccount)).build(), HttpResponse.BodyHandlers.discarding());
    assertEquals(302, vResp.statusCode());
    return vResp.headers().firstValue("Location").orElseThrow();
  }

  @Test
  void signInAndOut() throws Exception {
    OidcStandIn vIdp = OidcStandIn.start(0, "client1", "s3cret").addAccount("alice", Map.of("email", "alice@example.org"));
    try {
      OIDCProvider vProvider = new OIDCProvider();
      SAXParserFactory vFactory = SAXParserFactory.newDefaultInstance();
      vFactory.setNamespaceAware(true);
      XMLReader vReader = vFactory.newSAXParser().getXMLReader();
      // Each start element goes to the provider, so it sees both the provider element with its
      // attributes and the nested discovery element with the configuration URL.
      vReader.setContentHandler(new DefaultHandler() {
        @Override
        public void startElement(String pUri, String pLocal, String pQName, Attributes pAtts) throws SAXException {
          vProvider.initSaxHandlerForElement(vReader, pUri, pLocal, pQName, pAtts);
        }
      });
      vReader.parse(new InputSource(new StringReader("<provider code='sso' apiKey='client1' apiSecret='s3cret' scope='openid'>"
          + "<discovery url='" + vIdp.getIssuer() + "/.well-known/openid-configuration'/></provider>")));
      assertTrue(vProvider.reloadConf());

      String vBack = authorize(vProvider, "alice");
      assertTrue(vBack.startsWith(CALLBACK + "?code="), vBack);
      // The code is taken between code= and &state, so state must follow it in the callback; it is
      // URL-decoded before the exchange.
      String vCode = URLDecoder.decode(vBack.substring(vBack.indexOf("code=") + 5, vBack.indexOf("&state")), StandardCharsets.UTF_8);
      Map<String, Object> vTokens = vProvider.fetchAccessToken(vCode, CALLBACK);
      Map<String, Object> vProps = vProvider.fetchUserProps(vTokens);
      assertEquals("alice", vProps.get("sub"));
      assertEquals("alice@example.org", vProps.get("email"));

      // A token whose claims were changed after signing gives no user props.
      String[] vParts = ((String) vTokens.get("id_token")).split("\\.");
      // The payload segment is decoded, altered and re-encoded while header and signature are
      // kept, so only the signature check can reject it.
      String vForged = vParts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
          new String(Base64.getUrlDecoder().decode(vParts[1]), StandardCharsets.UTF_8).replace("alice", "admin").getBytes(StandardCharsets.UTF_8)) + "." + vParts[2];
      Map<String, Object> vForgedTokens = new HashMap<>(vTokens);
      vForgedTokens.put("id_token", vForged);
      assertTrue(vProvider.fetchUserProps(vForgedTokens).isEmpty());
      // An unknown account is refused by the provider; a used code cannot be used again.
      assertTrue(authorize(vProvider, "mallory").contains("error=access_denied"));
      // The code was already spent by the first exchange.
      assertThrows(Exception.class, () -> vProvider.fetchAccessToken(vCode, CALLBACK));

      String vSlo = vProvider.getSloUrl(Map.of("a", 1), CALLBACK, vTokens);
      assertTrue(vSlo.startsWith(vIdp.getIssuer() + "/logout?"), vSlo);
      // The logout URL carries the ID token as hint and the state parameter expected for the given
      // map.
      assertTrue(vSlo.contains("id_token_hint=" + vTokens.get("id_token")) && vSlo.contains("state=eyJhIjoxfQ%3D%3D"), vSlo);
    } finally {
      vIdp.stop();
    }
  }
}
