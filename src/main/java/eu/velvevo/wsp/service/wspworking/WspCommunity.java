/*
 * Routes websocket messages among the clients connected to one workspace, scoped to a node
 * resolved from an optional reference URI. Both getClients and dispatchMsg read the workspace code
 * from the "wsp" key and look the workspace up through the shared SvcWspWorking repository. They
 * then resolve the node from "refUri", starting at the workspace root, and check a permission on
 * that node before touching clients. dispatchMsg picks recipients from the message config: one
 * named client, a listed subset, or every client of the node, and each branch skips the sender.
 */
package eu.velvevo.wsp.service.wspworking;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.websocket.EndPointClient;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.liaise.IClientCommunity;
import eu.velvevo.core.service.liaise.LiaiseMsgConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WspCommunity implements IClientCommunity {

  public static final String COMMUNITY_wsp = "wsp";

  public static final String MSG_wsp = "wsp";
  public static final String MSG_refUri = "refUri";

  /**
   * Shared service that supplies the repository and the registry of clients per workspace and
   * node.
   */
  protected SvcWspWorking fWspWorking;

  public WspCommunity(SvcWspWorking pWspWorking) {
    fWspWorking = pWspWorking;
  }

  /**
   * Lists the clients attached to the resolved node after checking list_clients on it. A missing
   * wsp option throws, while a workspace code the repository does not know yields an empty list.
   */
  public Collection<EndPointClient> getClients(Map<String, Object> pOptions) {
    String vWspCd = (String) pOptions.get(MSG_wsp);
    if (vWspCd == null) {
      throw new ScException("wsp option missing");
    }

    IHWorkspace vWsp = fWspWorking.getRepository(null).getWsp(vWspCd, true);
    if (vWsp != null) {
      String vRefUri = getRefUri(pOptions);
      // getRefUri turns an absent refUri into the empty string before the lookup, which starts
      // from the node found by the empty URI.
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vRefUri);
      vWsp.checkPermission(SvcWspWorking_Perms.list_clients, vNode);
      return fWspWorking.getWspClients(vWspCd, vNode.getSrcUri());
    }
    return Collections.EMPTY_LIST;
  }

  @Override
  public void dispatchMsg(Map<String, Object> pMsg, LiaiseMsgConfig pLiaiseMsgConfig, EndPointClient pFrom, ISvcDialog pDialog) {
    String vWspCd = (String) pMsg.get(MSG_wsp);
    if (vWspCd == null) {
      throw new ScException("wsp property missing");
    }

    IHWorkspace vWsp = fWspWorking.getRepository(null).getWsp(vWspCd, true);
    if (vWsp != null) {
      String vRefUri = getRefUri(pMsg);
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vRefUri);

      // A config without a permission skips the check entirely.
      if (pLiaiseMsgConfig.getPerm() != null) {
        vWsp.checkPermission(pLiaiseMsgConfig.getPerm(), vNode);
      }

      switch (pLiaiseMsgConfig.getDispatchTo()) {
      case single: {
        // Tunnel
        String vWsTo = (String) pMsg.remove("to");
        EndPointClient vClient = fWspWorking.getWspClient(vWspCd, vNode.getSrcUri(), vWsTo);
        // An unknown target or the sender itself gets nothing. A send failure here propagates,
        // unlike in the loops below.
        if (vClient != null && vClient != pFrom) {
          vClient.sendMsg(JsonSerializer.stringify(pMsg));
        }
      }
      break;
      case subset: {
        // Tunnel
        List<String> vWsTos = (List<String>) pMsg.remove("tos");
        String vMsg = JsonSerializer.stringify(pMsg);

        for (String vWsTo : vWsTos) {
          EndPointClient vClient = fWspWorking.getWspClient(vWspCd, vNode.getSrcUri(), vWsTo);
          if (vClient != null && vClient != pFrom) {
            // Each send is isolated, so a failing client is logged and the remaining clients still
            // receive the message.
            try {
              vClient.sendMsg(vMsg);
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
          }
        }
      }
      break;
      case all: {
        Collection<EndPointClient> vEndPoints = fWspWorking.getWspClients(vWspCd, vNode.getSrcUri());

        String vMsg = JsonSerializer.stringify(pMsg);
        for (EndPointClient vClient : vEndPoints) {
          if (vClient != pFrom) {
            // As in the subset case, one client's failure is logged without stopping delivery to
            // the others.
            try {
              vClient.sendMsg(vMsg);
            } catch (Exception e) {
              LogMgr.publishException(e);
            }
          }
        }
      }
      break;
      }

    }
  }

  /**
   * Returns "" when refUri is absent; for example {"wsp":"w1"} gives "", so the node lookup never
   * receives null.
   */
  protected String getRefUri(Map<String, Object> pDatas) {
    String vUri = (String) pDatas.get(MSG_refUri);
    return vUri != null ? vUri : "";
  }

}
