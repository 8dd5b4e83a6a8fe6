package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.user.IUser;

import javax.websocket.CloseReason;

/**
 * Told when a websocket client opens or closes its session.
 */
public interface IWsSessionListener {

  void onSessionOpen(IWsEndPoint pEndPoint, IUser pUser);

  void onSessionClose(IWsEndPoint pEndPoint, CloseReason pReason);
}
