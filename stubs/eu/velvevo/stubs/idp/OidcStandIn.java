/*
 * Stand-in for an OpenID Connect identity provider, used by the tests and the README example in
 * place of a real one. It serves on 127.0.0.1: discovery (/.well-known/openid-configuration), its
 * keys (/jwks), authorization (/authorize, which signs in the account named by login_hint without
 * asking anything), the token endpoint (/token, an RS256-signed ID token made with a test key drawn
 * at start) and the end-session endpoint (/logout).
 */
package eu.velvevo.stubs.idp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.velvevo.commons.syntax.json.JsonSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OidcStandIn {
  protected final HttpServer fServer;
  protected final String fClientId;
  protected final String fClientSecret;
  protected final KeyPair fKey;
  protected final String fKid = "standin-1";
  protected final Map<String, Map<String, Object>> fAccounts = new ConcurrentHashMap<>();
  /** Authorization codes not used yet: code → account. */
  protected final Map<String, String> fCodes = new ConcurrentHashMap<>();
  protected final SecureRandom fRandom = new SecureRandom();

  protected OidcStandIn(int pPort, String pClientId, String pClientSecret) throws Exception {
    fClientId = pClientId;
    fClientSecret = pClientSecret;
    KeyPairGenerator vGen = KeyPairGenerator.getInstance("RSA");
    vGen.initialize(2048);
    fKey = vGen.generateKeyPair();
    fServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
    fServer.createContext("/.well-known/openid-configuration", this::discovery);
    fServer.createContext("/jwks", this::jwks);
    fServer.createContext("/authorize", this::authorize);
    fServer.createContext("/token", this::token);
    fServer.createContext("/logout", this::logout);
  }

  /** Starts a provider for one client; port 0 picks a free one. */
  public static OidcStandIn start(int pPort, String pClientId, String pClientSecret) throws Exception {
    OidcStandIn vIdp = new OidcStandIn(pPort, pClientId, pClientSecret);
    vIdp.fServer.start();
    return vIdp;
  }

  /** Declares an account and the claims its ID tokens carry. */
  public OidcStandIn addAccount(String pAccount, Map<String, Object> pClaims) {
    fAccounts.put(pAccount, new LinkedHashMap<>(pClaims));
    return this;
  }

  public String getIssuer() {
    return "http://127.0.0.1:" + fServer.getAddress().getPort();
  }

  public void stop() {
    fServer.stop(0);
  }

  /**
   * This discovery lacks response_types_supported and subject_types_supported, which OpenID
   * Connect Discovery requires a provider to publish.
   */
  protected void discovery(HttpExchange pEx) throws IOException {
    Map<String, Object> vConf = new LinkedHashMap<>();
    vConf.put("issuer", getIssuer());
    vConf.put("authorization_endpoint", getIssuer() + "/authorize");
    vConf.put("token_endpoint", getIssuer() + "/token");
    vConf.put("end_session_endpoint", getIssuer() + "/logout");
    vConf.put("jwks_uri", getIssuer() + "/jwks");
    vConf.put("id_token_signing_alg_values_supported", List.of("RS256"));
    send(pEx, 200, vConf);
  }

  protected void jwks(HttpExchange pEx) throws IOException {
    RSAPublicKey vPub = (RSAPublicKey) fKey.getPublic();
    Map<String, Object> vJwk = new LinkedHashMap<>();
    vJwk.put("kty", "RSA");
    vJwk.put("kid", fKid);
    vJwk.put("use", "sig");
    vJwk.put("alg", "RS256");
    vJwk.put("n", b64(unsigned(vPub.getModulus())));
    vJwk.put("e", b64(unsigned(vPub.getPublicExponent())));
    send(pEx, 200, Map.of("keys", List.of(vJwk)));
  }

  /**
   * Unlike a real provider, this one ignores response_type, scope, nonce and PKCE parameters, so
   * the ID token never carries a nonce. It also takes any redirect_uri without checking it against
   * registered ones.
   */
  protected void authorize(HttpExchange pEx) throws IOException {
    Map<String, String> vQs = parseForm(pEx.getRequestURI().getRawQuery());
    String vRedirect = vQs.get("redirect_uri");
    if (!fClientId.equals(vQs.get("client_id")) || vRedirect == null) {
      send(pEx, 400, Map.of("error", "invalid_request"));
      return;
    }
    String vAccount = vQs.get("login_hint");
    String vAnswer;
    if (vAccount == null || !fAccounts.containsKey(vAccount)) {
      vAnswer = "error=access_denied";
    } else {
      String vCode = b64(random(16));
      fCodes.put(vCode, vAccount);
      vAnswer = "code=" + vCode;
    }
    if (vQs.get("state") != null) {
      vAnswer += "&state=" + URLEncoder.encode(vQs.get("state"), StandardCharsets.UTF_8);
    }
    redirect(pEx, vRedirect + (vRedirect.contains("?") ? "&" : "?") + vAnswer);
  }

  protected void token(HttpExchange pEx) throws IOException {
    Map<String, String> vForm = parseForm(new String(pEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String vAccount = vForm.get("code") == null ? null : fCodes.remove(vForm.get("code"));
    // Client credentials are read only from the form body; HTTP Basic, the default client
    // authentication of OpenID Connect, is refused, and redirect_uri is not compared with the one
    // given at /authorize.
    if (!"POST".equals(pEx.getRequestMethod()) || !fClientId.equals(vForm.get("client_id")) || !fClientSecret.equals(vForm.get("client_secret"))) {
      send(pEx, 401, Map.of("error", "invalid_client"));
      return;
    }
    if (vAccount == null || !"authorization_code".equals(vForm.get("grant_type"))) {
      send(pEx, 400, Map.of("error", "invalid_grant"));
      return;
    }
    long vNow = System.currentTimeMillis() / 1000;
    Map<String, Object> vClaims = new LinkedHashMap<>();
    vClaims.put("iss", getIssuer());
    vClaims.put("sub", vAccount);
    vClaims.put("aud", fClientId);
    vClaims.put("iat", vNow);
    vClaims.put("exp", vNow + 300);
    vClaims.putAll(fAccounts.get(vAccount));
    Map<String, Object> vAnswer = new LinkedHashMap<>();
    vAnswer.put("access_token", b64(random(24)));
    vAnswer.put("token_type", "Bearer");
    vAnswer.put("expires_in", 300);
    vAnswer.put("id_token", signJwt(vClaims));
    send(pEx, 200, vAnswer);
  }

  protected void logout(HttpExchange pEx) throws IOException {
    Map<String, String> vQs = parseForm(pEx.getRequestURI().getRawQuery());
    String vBack = vQs.get("post_logout_redirect_uri");
    if (vBack == null) {
      send(pEx, 200, Map.of("loggedOut", true));
    } else {
      // This redirects to any post_logout_redirect_uri and ends no session, whereas a real
      // provider accepts only a registered one.
      redirect(pEx, vBack + (vQs.get("state") != null ? (vBack.contains("?") ? "&" : "?") + "state=" + URLEncoder.encode(vQs.get("state"), StandardCharsets.UTF_8) : ""));
    }
  }

  /** A compact RS256 JWT of these claims, signed with the provider's key. */
  public String signJwt(Map<String, Object> pClaims) {
    try {
      String vSigned = b64(JsonSerializer.stringify(Map.of("alg", "RS256", "typ", "JWT", "kid", fKid)).getBytes(StandardCharsets.UTF_8)) + "."
          + b64(JsonSerializer.stringify(pClaims).getBytes(StandardCharsets.UTF_8));
      Signature vSig = Signature.getInstance("SHA256withRSA");
      vSig.initSign(fKey.getPrivate());
      vSig.update(vSigned.getBytes(StandardCharsets.US_ASCII));
      return vSigned + "." + b64(vSig.sign());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  protected byte[] random(int pLen) {
    byte[] vBytes = new byte[pLen];
    fRandom.nextBytes(vBytes);
    return vBytes;
  }

  protected static byte[] unsigned(BigInteger pInt) {
    byte[] vBytes = pInt.toByteArray();
    return vBytes[0] == 0 && vBytes.length > 1 ? java.util.Arrays.copyOfRange(vBytes, 1, vBytes.length) : vBytes;
  }

  protected static String b64(byte[] pBytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(pBytes);
  }

  protected static Map<String, String> parseForm(String pForm) {
    Map<String, String> vMap = new HashMap<>();
    if (pForm == null || pForm.isEmpty()) {
      return vMap;
    }
    for (String vPair : pForm.split("&")) {
      int vEq = vPair.indexOf('=');
      if (vEq > 0) {
        vMap.put(URLDecoder.decode(vPair.substring(0, vEq), StandardCharsets.UTF_8), URLDecoder.decode(vPair.substring(vEq + 1), StandardCharsets.UTF_8));
      }
    }
    return vMap;
  }

  protected static void redirect(HttpExchange pEx, String pLocation) throws IOException {
    pEx.getResponseHeaders().add("Location", pLocation);
    pEx.sendResponseHeaders(302, -1);
    pEx.close();
  }

  protected static void send(HttpExchange pEx, int pStatus, Object pJson) throws IOException {
    byte[] vBody = JsonSerializer.stringify(pJson).getBytes(StandardCharsets.UTF_8);
    pEx.getResponseHeaders().add("Content-Type", "application/json");
    pEx.sendResponseHeaders(pStatus, vBody.length);
    try (OutputStream vOut = pEx.getResponseBody()) {
      vOut.write(vBody);
    }
  }

  /** Usage: OidcStandIn port clientId clientSecret account… (each account gets an email claim). */
  public static void main(String[] pArgs) throws Exception {
    OidcStandIn vIdp = start(Integer.parseInt(pArgs[0]), pArgs[1], pArgs[2]);
    for (int i = 3; i < pArgs.length; i++) {
      vIdp.addAccount(pArgs[i], Map.of("email", pArgs[i] + "@example.org"));
    }
    System.out.println("OpenID Connect stand-in: " + vIdp.getIssuer() + "/.well-known/openid-configuration");
  }
}
