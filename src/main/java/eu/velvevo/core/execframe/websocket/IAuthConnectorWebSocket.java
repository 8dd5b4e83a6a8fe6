package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.user.IUser;

import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Signs a client in at the websocket handshake.
 */
public interface IAuthConnectorWebSocket {

  /**
   * @return the signed-in user, or null when the handshake carries no valid credentials (the
   *         endpoint then closes the session).
   */
  IUser tryWsAuthenticate(ServerEndpointConfig pSec, HandshakeRequest pRequest, IExecFrameWsServer pExecFrame);
}
