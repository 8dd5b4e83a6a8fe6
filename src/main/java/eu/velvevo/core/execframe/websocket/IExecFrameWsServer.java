package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.syntax.json.JsonSerial;

import java.util.Map;

public interface IExecFrameWsServer extends IExecFrameWs {

  public static final String PARAM_clId = "clId"; //$NON-NLS-1$
  public static final String PARAM_clLabel = "clLabel"; //$NON-NLS-1$

  @Override
  EndPointClient getEndPointByRemoteId(String pRemoteId);

  IAuthConnectorWebSocket getAuthConnector();

  /**
   * l'url de déclaration de la servlet qui utilise {@link EndPointClient} pour gérer les messages
   * 
   * @return
   */
  String getEndPointPath();

  Map<String, EndPointClient> getClIdMap();

  /** Writes the head of a message sent to the clients on behalf of a service: its <code>svc</code> key. */
  default void initMsg(JsonSerial pJson, String pSvcCd) {
    pJson.k(IWsEndPoint.MSG_svc).str(pSvcCd);
  }
}
