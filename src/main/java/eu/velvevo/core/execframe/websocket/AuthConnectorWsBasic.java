package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.UserMgrInConf;
import eu.velvevo.core.universe.IUniverse;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Signs in at the handshake with an HTTP Basic <code>Authorization</code> header, against the
 * users declared in the universe configuration.
 */
public class AuthConnectorWsBasic implements IAuthConnectorWebSocket {

  @Override
  public IUser tryWsAuthenticate(ServerEndpointConfig pSec, HandshakeRequest pRequest, IExecFrameWsServer pExecFrame) {
    List<String> vAuths = pRequest.getHeaders().get("Authorization");
    return vAuths == null || vAuths.isEmpty() ? null : authenticateBasic(pExecFrame.getUniverse(), vAuths.get(0));
  }

  /** The user signed in by a Basic Authorization header value, null when it signs in no one. */
  public static IUser authenticateBasic(IUniverse pUniverse, String pAuthorization) {
    if (pAuthorization == null || !pAuthorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      return null;
    }
    String vCred;
    try {
      vCred = new String(java.util.Base64.getDecoder().decode(pAuthorization.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    int vColon = vCred.indexOf(':');
    if (vColon < 0) {
      return null;
    }
    UserMgrInConf vUsers = (UserMgrInConf) pUniverse.getUserMgr().getAdapted(UserMgrInConf.class);
    return vUsers == null ? null : vUsers.authenticate(vCred.substring(0, vColon), vCred.substring(vColon + 1));
  }
}
