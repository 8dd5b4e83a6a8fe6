package eu.velvevo.core.execframe.websocket;

import java.util.concurrent.Future;

public interface IWsEndPoint {

  public static final String MSG_svc = "svc"; //$NON-NLS-1$
  public static final String MSG_reqId = "reqId"; //$NON-NLS-1$
  public static final String MSG_error = "error"; //$NON-NLS-1$
  public static final String MSG_msg = "msg"; //$NON-NLS-1$

  public static final String MSG_stack = "stack"; //$NON-NLS-1$

  String getRemoteId();

  /**
   * ATTENTION par défaut l'envoi d'un message est faite en délégué par un pool thread, afin de ne pas bloquer un traitement qui serait fait en rafale
   * 
   * @param pMsg
   * @return
   */
  Future<?> sendMsg(CharSequence pMsg);

  /**
   * Dans ce cas c'est bien le thread qui va envoyer le message, cela peut bloquer le thread en attente du client.
   * 
   * @param pMsg
   */
  void sendMsgNow(CharSequence pMsg);

  Object getProperty(String pKey);

  Object putProperty(String pKey, Object pValue);

  Object removeProperty(String pKey);

  @SuppressWarnings("unused")
  Object putOrRemoveProperty(String pKey, Object pValue);
}
