/*
 * Verifies OpenID Connect ID tokens and builds logout URLs from endpoints set either by XML
 * elements or by a discovery document. xStartElement takes the slo, jwks and discovery URLs from
 * the XML. reloadConf fetches the discovery JSON, overwrites the authorization, token, logout and
 * key-set endpoints, loads the keys, and only then marks the provider as initiated. fetchUserProps
 * loads the key set on its first call, picks a key by the token's key id, and returns the token
 * body only when the signature check succeeds. getSloUrl runs discovery first while the provider
 * is not initiated.
 */
package eu.velvevo.core.service.oauth.api;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.coder.Base64;
import eu.velvevo.commons.util.jw.Jwk;
import eu.velvevo.commons.util.jw.Jwt;
import eu.velvevo.core.service.oauth.core.IOAuthUserPropsProvider;
import eu.velvevo.core.service.oauth.core.OAuth20ProviderBase;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * IOAuthUserPropsProvider implementation for OIDC protocols.
 */
public class OIDCProvider extends OAuth20ProviderBase implements IOAuthUserPropsProvider {

	public static final String ID_TOKEN = "id_token";
	public static final String ID_TOKEN_HINT = "id_token_hint";
	public static final String POST_LOGOUT_REDIRECT_URI = "post_logout_redirect_uri";

	/**
	 * Map key used both for JWKs that carry no "kid" and for tokens whose header has no key id, so
	 * an unnamed token is checked against the unnamed key; if several keys lack a kid, only the
	 * last one read is kept.
	 */
	protected static final String noid = "_noid_";

	/** URL to end session on the OIDC provider */
	protected String fSloUrl = null;

	/** URL to retrieve public keys on the OIDC provider */
	protected String fJwksUrl;

	/**
	 * Key id to public key, null until fetchPublicKey first runs and replaced as a whole on every
	 * later fetch.
	 */
	protected Map<String, PublicKey> fPublicKeys;

	/** Discovery URL to reload configuration from the OIDC provider */
	protected String fConfUrl;



	/**
	 * Only an exact request for IOAuthUserPropsProvider returns this provider; any other class
	 * gives null.
	 */
	@Override
	public <T> T getAdapted(Class<T> pInterface) {
		if (pInterface == IOAuthUserPropsProvider.class) {
			return (T) this;
		} else {
			return null;
		}
	}

	@Override
	public Map<String, Object> fetchUserProps(Map<String, Object> pAccessToken) throws Exception {
		// Keys are fetched once, then reused for every later token until reloadConf fetches them
		// again.
		if (fPublicKeys == null) {
			fetchPublicKey();
		}
		Jwt token = Jwt.parse((String) pAccessToken.get(ID_TOKEN));
		String kid = (token.getKeyId() == null) ? noid : token.getKeyId();
		// A signature failure is logged and turned into an empty map instead of an exception, so
		// the caller receives no user properties.
		try {
			token.checkSignature(fPublicKeys.get(kid));
		} catch (Exception e) {
			LogMgr.publishMessage(LogMgr.getMessage(e));
			return new HashMap<>();
		}
		return token.getBody();
	}

	@Override
	public String getSloUrl(Map<String, Object> pParamProps, String pCallback, Map<String, Object> pAccessToken) {
		// fInitiated is set only by a successful reloadConf; without a discovery URL this stays
		// false and the logout URL from the XML is used.
		if (!fInitiated) {
			reloadConf();
		}
		if (fSloUrl == null) {
			return null;
		}

		Map<String, String> vParamsMap = new HashMap<>();
		vParamsMap.put(ID_TOKEN_HINT, (String) pAccessToken.get(ID_TOKEN));
		vParamsMap.put("client_id", fApiKey);
		vParamsMap.put(POST_LOGOUT_REDIRECT_URI, pCallback);
		// The caller's parameters come back from the provider as the state value, serialized to
		// JSON and then Base64, e.g. {"a":1} becomes eyJhIjoxfQ==.
		vParamsMap.put("state", new String(Base64.encode(JsonSerializer.stringify(pParamProps).getBytes())));
		return addQsParams(fSloUrl, vParamsMap);

	}

	protected void fetchPublicKey() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(fJwksUrl).openConnection();
		con.setUseCaches(false);
		con.setAllowUserInteraction(false);
		con.setInstanceFollowRedirects(false);
		con.connect();
		// Redirects are not followed, so a 3xx answer is treated as a failure just like 4xx and
		// 5xx, and the error body goes into the exception.
		if (con.getResponseCode() >= 300) {
			String responseStr = StreamUtils.buildString(new InputStreamReader(con.getErrorStream()));
			throw LogMgr.newException("Unable to reach '%s' : %d\n%s", fJwksUrl, con.getResponseCode(), responseStr);
		}
		JsonParser parser = new JsonParser();

		String responseStr = StreamUtils.buildString(new InputStreamReader(con.getInputStream()));

		Map<String, List<Object>> response = (Map<String, List<Object>>) parser.parseValue(responseStr);

		List<Object> keys = response.get("keys");

		fPublicKeys = new HashMap<>(keys.size());
		for (Object key : keys) {
			Map<String, String> keyMap = (Map<String, String>) key;
			fPublicKeys.put(keyMap.containsKey("kid") ? keyMap.get("kid") : noid, Jwk.parseJwPublicKey(keyMap));
		}
	}

	@Override
	public boolean reloadConf() {
		// With no discovery URL the endpoints from the XML stay as they are.
		if (fConfUrl == null) {
			return false;
		}
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(fConfUrl).openConnection();
			con.setUseCaches(false);
			con.setAllowUserInteraction(false);
			con.setInstanceFollowRedirects(false);
			con.connect();
			if (con.getResponseCode() >= 300) {
				String responseStr = StreamUtils.buildString(new InputStreamReader(con.getErrorStream()));
				throw LogMgr.newException("Unable to reach '%s' : %d\n%s", fConfUrl, con.getResponseCode(), responseStr);
			}
			JsonParser parser = new JsonParser();
			String responseStr = StreamUtils.buildString(new InputStreamReader(con.getInputStream()));
			Map<String, Object> conf = (Map<String, Object>) parser.parseValue(responseStr);
			fAuthorizationUrl = (String) conf.get("authorization_endpoint");
			fAccessTokenUrl = (String) conf.get("token_endpoint");
			fSloUrl = (String) conf.get("end_session_endpoint");
			fJwksUrl = (String) conf.get("jwks_uri");
			// Keys are loaded from the jwks_uri just discovered; if this or any earlier step
			// throws, the exception is logged and false is returned with fInitiated unchanged, but
			// endpoints assigned before the failure keep their new values.
			fetchPublicKey();
		} catch (Exception e) {
			LogMgr.publishException(e);
			return false;
		}
		fInitiated = true;
		return true;
	}


	/**
	 * Each of the three OIDC elements only records its url attribute; any other element is left to
	 * the OAuth 2.0 base loader.
	 */
	@Override
	protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
		if (pLocalName.equals("slo")) {
			fSloUrl = pAttributes.getValue("url");
		} else if (pLocalName.equals("jwks")) {
			fJwksUrl = pAttributes.getValue("url");
		} else if (pLocalName.equals("discovery")) {
			fConfUrl = pAttributes.getValue("url");
		} else {
			return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
		}
		return true;
	}
}
