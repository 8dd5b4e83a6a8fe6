package eu.velvevo.core.service.liaise;

import eu.velvevo.core.execframe.websocket.EndPointClient;
import eu.velvevo.core.service.ISvcDialog;

import java.util.Collection;
import java.util.Map;

/**
 * A community of websocket clients: who is in it (by options), and the relay of a client's message
 * to others of it.
 */
public interface IClientCommunity {

  Collection<EndPointClient> getClients(Map<String, Object> pOptions);

  void dispatchMsg(Map<String, Object> pMsg, LiaiseMsgConfig pLiaiseMsgConfig, EndPointClient pFrom, ISvcDialog pDialog);
}
