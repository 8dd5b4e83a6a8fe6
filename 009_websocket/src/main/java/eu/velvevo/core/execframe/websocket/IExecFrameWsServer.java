package eu.velvevo.core.execframe.websocket;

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
}
