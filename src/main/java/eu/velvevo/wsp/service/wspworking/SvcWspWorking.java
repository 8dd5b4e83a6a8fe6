/*
 * Tracks which websocket clients work on which workspace nodes and handles the JSON messages they
 * send to this service. initAndLinkSvcs registers the service with the websocket exec frame under
 * its service code, after which onJsonMsg receives the frame's messages for it. "open" and "close"
 * add or drop a node key in the set stored on each EndPointClient, and getWspClients and
 * getWspClient read those sets back. "listClients" and "liaise" go through the WspCommunity, with
 * liaise picking a LiaiseMsgConfig by its dispatchTo. A message handled without an exception is
 * answered to its sender.
 */
package eu.velvevo.wsp.service.wspworking;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.Node_Perms;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.execframe.websocket.EndPointClient;
import eu.velvevo.core.execframe.websocket.ExecFrameWebSocket;
import eu.velvevo.core.execframe.websocket.IExecFrameWsServer;
import eu.velvevo.core.execframe.websocket.IWsEndPoint;
import eu.velvevo.core.execframe.websocket.IWsJsonMsgHandler;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.liaise.LiaiseMsgConfig;
import eu.velvevo.wsp.service.SvcWspBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The websocket clients working in the workspaces: each says on which nodes it works, and gets
 * the news of the workspace services about them (counters…). Messages of the websocket frame to
 * this service's code:
 * <ul>
 * <li><code>{"type":"open","wsp":…,"refUri":…}</code> (needs read permission on the node) and
 * <code>{"type":"close",…}</code>: the client starts or stops working on the node;</li>
 * <li><code>{"type":"listClients","wsp":…,"refUri":…}</code>: answers
 * <code>{"clients":[{"clId","account"}…]}</code> (WspCommunity);</li>
 * <li><code>{"type":"liaise","dispatchTo":"single|subset|all","wsp":…,"refUri":…,"to"|"tos":…,…}</code>:
 * relays the message, with <code>from</code> set to the sender's client id, through WspCommunity
 * and the LiaiseMsgConfig of that dispatch.</li>
 * </ul>
 * Answers carry the svc and reqId of the request.
 */
public class SvcWspWorking extends SvcWspBase implements IWsJsonMsgHandler {
  /** Property of an EndPointClient: the keys "wspCode\nsrcUri" of the nodes it works on. */
  public static final String PROP_nodes = "wspWorking:nodes";

  /**
   * Code of the exec frame looked up in initAndLinkSvcs; setWsExecFrameCode must be called before
   * that to take effect.
   */
  protected String fWsExecFrameCode = "ws";
  protected ExecFrameWebSocket fWsExecFrame;
  protected final WspCommunity fCommunity = new WspCommunity(this);
  /**
   * Keyed by the dispatchTo value a liaise message carries.
   */
  protected final Map<String, LiaiseMsgConfig> fLiaiseConfigs = new LinkedHashMap<>();

  /**
   * Each EDispatchTo value starts with its own config under its enum name; setLiaiseMsgConfig can
   * replace these or add other codes.
   */
  public SvcWspWorking() {
    for (LiaiseMsgConfig.EDispatchTo vTo : LiaiseMsgConfig.EDispatchTo.values()) fLiaiseConfigs.put(vTo.name(), new LiaiseMsgConfig(vTo, null));
  }

  public void setWsExecFrameCode(String pCode) {
    fWsExecFrameCode = pCode;
  }

  public void setLiaiseMsgConfig(String pCode, LiaiseMsgConfig pConfig) {
    fLiaiseConfigs.put(pCode, pConfig);
  }

  public WspCommunity getCommunity() {
    return fCommunity;
  }

  public IExecFrameWsServer getWsExecFrame() {
    return fWsExecFrame;
  }

  @Override
  public void initAndLinkSvcs() {
    // Registering under getSvcCode() means clients must name this service's code for their
    // messages to reach onJsonMsg.
    fWsExecFrame = (ExecFrameWebSocket) getUniverse().getExecFrame(fWsExecFrameCode);
    if (fWsExecFrame == null) throw new ScException("No websocket exec frame '" + fWsExecFrameCode + "' for service " + getSvcCode());
    fWsExecFrame.setJsonMsgHandler(getSvcCode(), this);
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    super.startSvc(pNextSteps);
  }

  /**
   * Example: workspace "w1" and node "/a/b" give "w1\n/a/b".
   */
  protected static String xKey(String pWspCode, String pSrcUri) {
    return pWspCode + "\n" + pSrcUri;
  }

  @SuppressWarnings("unchecked")
  protected static Set<String> xNodes(EndPointClient pClient, boolean pCreate) {
    // With pCreate false a client that never opened a node gives null, and no set is created.
    Object vNodes = pClient.getProperty(PROP_nodes);
    if (vNodes == null && pCreate) {
      vNodes = ConcurrentHashMap.newKeySet();
      // If putProperty returns an earlier value, that value is returned instead of the new set.
      Object vPrev = pClient.putProperty(PROP_nodes, vNodes);
      if (vPrev != null) vNodes = vPrev;
    }
    return (Set<String>) vNodes;
  }

  /** The clients working on the node pSrcUri of the workspace. */
  public Collection<EndPointClient> getWspClients(String pWspCode, String pSrcUri) {
    List<EndPointClient> vResult = new ArrayList<>();
    // Before initAndLinkSvcs has run, no client is found.
    if (fWsExecFrame == null) return vResult;
    String vKey = xKey(pWspCode, pSrcUri);
    // Checks every connected client of the frame, so the cost grows with the number of clients.
    for (EndPointClient vClient : fWsExecFrame.getClIdMap().values()) {
      Set<String> vNodes = xNodes(vClient, false);
      if (vNodes != null && vNodes.contains(vKey)) vResult.add(vClient);
    }
    return vResult;
  }

  /** The client of this remote id working on the node, or null. */
  public EndPointClient getWspClient(String pWspCode, String pSrcUri, String pRemoteId) {
    // Null when the remote id is null, unknown to the frame, or its client is not working on this
    // node.
    EndPointClient vClient = pRemoteId != null && fWsExecFrame != null ? fWsExecFrame.getClIdMap().get(pRemoteId) : null;
    Set<String> vNodes = vClient != null ? xNodes(vClient, false) : null;
    return vNodes != null && vNodes.contains(xKey(pWspCode, pSrcUri)) ? vClient : null;
  }

  @Override
  public void onJsonMsg(Map<String, Object> pMsg, IWsEndPoint pEndPoint, IUser pUser) {
    EndPointClient vClient = (EndPointClient) pEndPoint;
    Object vType = pMsg.get("type");
    Map<String, Object> vAnswer = new LinkedHashMap<>();
    // The answer repeats the svc and reqId of the request so that the client can match it.
    vAnswer.put(IWsEndPoint.MSG_svc, getSvcCode());
    vAnswer.put(IWsEndPoint.MSG_reqId, pMsg.get(IWsEndPoint.MSG_reqId));
    if ("open".equals(vType) || "close".equals(vType)) {
      String vWspCode = (String) pMsg.get(WspCommunity.MSG_wsp);
      IHWorkspace vWsp = vWspCode != null ? getRepository(null).getWsp(vWspCode, true) : null;
      if (vWsp == null) throw new ScException("Unknown workspace: " + vWspCode);
      String vRefUri = (String) pMsg.get(WspCommunity.MSG_refUri);
      // An absent refUri resolves to the workspace root.
      ISrcNode vNode = SrcFeatureIds.findNodeByRefUri(vWsp.findNodeByUri(""), vRefUri != null ? vRefUri : "");
      if (vNode == null) throw new ScException("Source not found: " + vRefUri);
      if ("open".equals(vType)) {
        // Only existing nodes can be opened, and the read permission check below throws when it is
        // denied.
        if (vNode.getContentStatus() < 0) throw new ScException("Source not found: " + vRefUri);
        vWsp.checkPermission(Node_Perms.read_node, vNode);
        // The key uses the resolved node's srcUri rather than the given reference, so a node
        // opened by id can be closed by URI.
        xNodes(vClient, true).add(xKey(vWspCode, vNode.getSrcUri()));
      } else {
        // Close needs no permission, and closing a node never opened changes nothing.
        Set<String> vNodes = xNodes(vClient, false);
        if (vNodes != null) vNodes.remove(xKey(vWspCode, vNode.getSrcUri()));
      }
      vAnswer.put("type", vType);
      vAnswer.put("srcUri", vNode.getSrcUri());
    } else if ("listClients".equals(vType)) {
      List<Object> vList = new ArrayList<>();
      for (EndPointClient vOther : fCommunity.getClients(pMsg)) {
        Map<String, Object> vEntry = new LinkedHashMap<>();
        vEntry.put("clId", vOther.getRemoteId());
        vEntry.put("account", vOther.getAccount());
        vList.add(vEntry);
      }
      vAnswer.put("clients", vList);
    } else if ("liaise".equals(vType)) {
      // dispatchTo is removed from the relayed message; when it is absent the lookup key is the
      // text "null", which fails unless a config was registered under that code.
      LiaiseMsgConfig vConfig = fLiaiseConfigs.get(String.valueOf(pMsg.remove("dispatchTo")));
      if (vConfig == null) throw new ScException("Unknown dispatchTo.");
      // The requester's reqId is removed before relaying, and "from" carries its client id
      // instead.
      pMsg.remove(IWsEndPoint.MSG_reqId);
      pMsg.put("from", vClient.getRemoteId());
      fCommunity.dispatchMsg(pMsg, vConfig, vClient, null);
      vAnswer.put("type", "liaised");
    } else {
      // An exception leaves before sendMsg, so this method sends no answer for a failed message.
      throw new ScException("Unknown message type: " + vType);
    }
    vClient.sendMsg(JsonSerializer.stringify(vAnswer));
  }
}
