package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.core.execframe.IExecFrame;

import java.util.List;

public interface IExecFrameWs extends IExecFrame {
  void addSessionListener(IWsSessionListener pSessionLstn);

  List<IWsSessionListener> getSessionListeners();

  /**
   * Un handler va recevoir les messages d'un service websocket.
   * typiquement:
   * <pre> {@code
   * session.getBasicRemote().sendText("{\"svc\": \""+fSvcCode+"\",\"msg\": \""+pMsg+"\" }");
   * }</pre>
   * 
   * @param pSvcCd
   * @param pHandler
   */
  void setJsonMsgHandler(String pSvcCd, IWsJsonMsgHandler pHandler);

  IWsJsonMsgHandler getJsonMsgHandler(String pSvcCd);


  IWsEndPoint getEndPointByRemoteId(String pRemoteId);

  /**
   * Permet de baisser la charge serveur avant la déconnexion de la pf.
   * 
   * @param pPerm
   */
  void closeAllForMaintenance(IPermission pPerm);

}
