package eu.velvevo.core.service.oauth.core;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Base of the OAuth 2.0 providers, configured by their element:
 * <code>&lt;provider code apiKey apiSecret scope authorizationUrl accessTokenUrl&gt;</code>,
 * whose children the subclasses read. It builds the authorization URL and exchanges an
 * authorization code for the token answer.
 */
public abstract class OAuth20ProviderBase extends FragmentSaxHandlerBase {

  protected String fCode;

  /** The client id. */
  protected String fApiKey;

  protected String fApiSecret;

  protected String fScope;

  protected String fAuthorizationUrl;

  protected String fAccessTokenUrl;

  /** True once the configuration is complete (discovery done, for the providers that use one). */
  protected boolean fInitiated;

  public String getCode() {
    return fCode;
  }

  /** This provider seen as another interface, or null. */
  @SuppressWarnings("unchecked")
  public <T> T getAdapted(Class<T> pInterface) {
    return pInterface.isInstance(this) ? (T) this : null;
  }

  /** The URL to send the user to, coming back to pCallback with a code and pState. */
  public String getAuthorizationUrl(String pCallback, String pState) {
    Map<String, String> vParams = new LinkedHashMap<>();
    vParams.put("response_type", "code");
    vParams.put("client_id", fApiKey);
    vParams.put("redirect_uri", pCallback);
    if (fScope != null) {
      vParams.put("scope", fScope);
    }
    if (pState != null) {
      vParams.put("state", pState);
    }
    return addQsParams(fAuthorizationUrl, vParams);
  }

  /** Exchanges an authorization code for the token answer (access_token, id_token…). */
  @SuppressWarnings("unchecked")
  public Map<String, Object> fetchAccessToken(String pAuthCode, String pCallback) throws Exception {
    Map<String, String> vParams = new LinkedHashMap<>();
    vParams.put("grant_type", "authorization_code");
    vParams.put("code", pAuthCode);
    vParams.put("redirect_uri", pCallback);
    vParams.put("client_id", fApiKey);
    if (fApiSecret != null) {
      vParams.put("client_secret", fApiSecret);
    }
    HttpURLConnection vCon = (HttpURLConnection) new URL(fAccessTokenUrl).openConnection();
    vCon.setInstanceFollowRedirects(false);
    vCon.setDoOutput(true);
    vCon.setRequestMethod("POST");
    vCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    vCon.setRequestProperty("Accept", "application/json");
    try (OutputStream vOut = vCon.getOutputStream()) {
      vOut.write(addQsParams("", vParams).substring(1).getBytes(StandardCharsets.UTF_8));
    }
    if (vCon.getResponseCode() >= 300) {
      String vError = vCon.getErrorStream() != null ? StreamUtils.buildString(new InputStreamReader(vCon.getErrorStream(), StandardCharsets.UTF_8)) : "";
      throw LogMgr.newException("Unable to reach '%s' : %d\n%s", fAccessTokenUrl, vCon.getResponseCode(), vError);
    }
    return (Map<String, Object>) new JsonParser().parseValue(StreamUtils.buildString(new InputStreamReader(vCon.getInputStream(), StandardCharsets.UTF_8)));
  }

  /** pUrl followed by the URL-encoded parameters, after '?' or '&amp;'. Null values are left out. */
  protected String addQsParams(String pUrl, Map<String, String> pParams) {
    StringBuilder vUrl = new StringBuilder(pUrl);
    char vSep = pUrl.indexOf('?') >= 0 ? '&' : '?';
    for (Map.Entry<String, String> vParam : pParams.entrySet()) {
      if (vParam.getValue() == null) {
        continue;
      }
      vUrl.append(vSep).append(URLEncoder.encode(vParam.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(vParam.getValue(), StandardCharsets.UTF_8));
      vSep = '&';
    }
    return vUrl.toString();
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      fCode = pAttributes.getValue("code");
      fApiKey = pAttributes.getValue("apiKey");
      fApiSecret = pAttributes.getValue("apiSecret");
      fScope = pAttributes.getValue("scope");
      if (pAttributes.getValue("authorizationUrl") != null) {
        fAuthorizationUrl = pAttributes.getValue("authorizationUrl");
      }
      if (pAttributes.getValue("accessTokenUrl") != null) {
        fAccessTokenUrl = pAttributes.getValue("accessTokenUrl");
      }
      return true;
    }
    return false;
  }
}
