package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.user.IUser;

import java.util.Map;

public interface IWsJsonMsgHandler {

  /**
   * 
   * @param pMsg
   * @param pEndPoint
   * @param pUser le user qui a gérer la connection
   */
  void onJsonMsg(Map<String, Object> pMsg, IWsEndPoint pEndPoint, IUser pUser);

}
