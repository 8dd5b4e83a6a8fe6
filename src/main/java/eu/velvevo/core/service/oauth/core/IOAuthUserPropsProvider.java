package eu.velvevo.core.service.oauth.core;

import java.util.Map;

/**
 * An OAuth provider that gives the properties of the signed-in user.
 */
public interface IOAuthUserPropsProvider {

  /** The user's properties from the provider's token answer; empty when they cannot be trusted. */
  Map<String, Object> fetchUserProps(Map<String, Object> pAccessToken) throws Exception;

  /** The provider's single-logout URL returning to pCallback, or null. */
  String getSloUrl(Map<String, Object> pParamProps, String pCallback, Map<String, Object> pAccessToken);

  /** Reads the provider's configuration again; false on failure. */
  boolean reloadConf();
}
