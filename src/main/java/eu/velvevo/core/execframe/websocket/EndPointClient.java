/*
 * Keeps one websocket connection of the frame. onOpen reads the account, label and client id from
 * the endpoint config's user properties, registers the client in the frame's clId map and tells
 * the session listeners. onClose undoes the registration and tells the listeners again. Outgoing
 * text goes through a shared daemon pool that calls sendMsgNow, which writes to the session one
 * message at a time. Each client keeps its own property map, which handlers reach through the
 * property methods.
 */
package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.universe.IUniverse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * One websocket client of an {@link ExecFrameWebSocket}. It registers itself in the frame's clId
 * map under the handshake's <code>clId</code> parameter (or a generated id), and routes each JSON
 * message <code>{svc, reqId, msg…}</code> to the {@link IWsJsonMsgHandler} of the service
 * <code>svc</code>, in a universe thread session on behalf of the signed-in user. A message that
 * cannot be routed or whose handler fails is answered <code>{svc, reqId, error[, stack]}</code>.
 */
public class EndPointClient extends Endpoint implements IWsEndPoint, MessageHandler.Whole<String> {

  public static final TracePoint sTrace = TraceMgr.register("eu.velvevo.core.execframe.websocket.EndPointClient");

  /** Delegated sends, so that a burst of messages does not block the sender. */
  protected static final ExecutorService sSendPool = Executors.newCachedThreadPool(pRunnable -> {
    Thread vThread = new Thread(pRunnable, "wsSend");
    vThread.setDaemon(true);
    return vThread;
  });

  protected final ExecFrameWebSocket fExecFrame;

  protected Session fSession;

  /**
   * This is null when the handshake left no account, and then every user lookup gives null.
   */
  protected String fAccount;

  protected String fRemoteId;

  protected final Map<String, Object> fProps = new ConcurrentHashMap<>();

  public EndPointClient(ExecFrameWebSocket pExecFrame) {
    fExecFrame = pExecFrame;
  }

  @Override
  public void onOpen(Session pSession, EndpointConfig pConfig) {
    fSession = pSession;
    Map<String, Object> vUserProps = pConfig.getUserProperties();
    fAccount = (String) vUserProps.get(IUser.PROP_account);
    // With an auth connector but no account, the session is closed before registration, so
    // fRemoteId stays null and onClose tells no listener.
    if (fExecFrame.getAuthConnector() != null && fAccount == null) {
      close(CloseReason.CloseCodes.VIOLATED_POLICY, "Authentication required");
      return;
    }
    Object vClLabel = vUserProps.get(IExecFrameWsServer.PARAM_clLabel);
    if (vClLabel != null) {
      fProps.put(IExecFrameWsServer.PARAM_clLabel, vClLabel);
    }
    fRemoteId = (String) vUserProps.get(IExecFrameWsServer.PARAM_clId);
    // A client that gives no clId gets a random UUID.
    if (fRemoteId == null) {
      fRemoteId = UUID.randomUUID().toString();
    }
    // A second client with the same clId replaces the first one in the map.
    fExecFrame.getClIdMap().put(fRemoteId, this);
    // The message handler is added only after registration, so no message is handled for a client
    // that is missing from the map.
    pSession.addMessageHandler(this);
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("open " + fRemoteId + " account=" + fAccount);
    }
    IUser vUser = getUser();
    for (IWsSessionListener vLstn : fExecFrame.getSessionListeners()) {
      vLstn.onSessionOpen(this, vUser);
    }
  }

  @Override
  public void onMessage(String pText) {
    Map<String, Object> vMsg = null;
    IUniverse vUniv = fExecFrame.getUniverse();
    vUniv.startThreadSession();
    IUser vPrevUser = null;
    try {
      IUser vUser = getUser();
      // The thread user is set even when null, and the finally block restores the previous one in
      // every case.
      vPrevUser = ThreadUser.setUser(vUser);
      Object vParsed = new JsonParser().parseValue(pText);
      if (!(vParsed instanceof Map)) {
        throw new IllegalArgumentException("A message must be a JSON object.");
      }
      vMsg = (Map<String, Object>) vParsed;
      Object vSvc = vMsg.get(MSG_svc);
      // A missing or non-string svc finds no handler and gets an error answer.
      IWsJsonMsgHandler vHandler = vSvc instanceof String ? fExecFrame.getJsonMsgHandler((String) vSvc) : null;
      if (vHandler == null) {
        throw new IllegalArgumentException("No websocket handler for service '" + vSvc + "'.");
      }
      vHandler.onJsonMsg(vMsg, this, vUser);
    } catch (Exception | Error e) {
      if (sTrace.isEnabled()) {
        LogMgr.publishException(e, "Websocket message failed.", ILogMsg.LogType.Warning);
      }
      Map<String, Object> vAnswer = new LinkedHashMap<>();
      // If parsing failed or gave a non-object (e.g. "[1]"), vMsg is null and the answer holds
      // only the error.
      if (vMsg != null) {
        vAnswer.put(MSG_svc, vMsg.get(MSG_svc));
        vAnswer.put(MSG_reqId, vMsg.get(MSG_reqId));
      }
      vAnswer.put(MSG_error, LogMgr.getMessage(e));
      // The stack trace is added to the answer only while tracing is on.
      if (sTrace.isEnabled()) {
        StringWriter vStack = new StringWriter();
        e.printStackTrace(new PrintWriter(vStack));
        vAnswer.put(MSG_stack, vStack.toString());
      }
      // The answer goes through the send pool, like any other message.
      sendMsg(JsonSerializer.stringify(vAnswer));
    } finally {
      ThreadUser.setUser(vPrevUser);
      vUniv.endThreadSession();
    }
  }

  @Override
  public void onClose(Session pSession, CloseReason pCloseReason) {
    if (fRemoteId != null) {
      // The two-argument remove leaves a newer client registered under the same id untouched.
      fExecFrame.getClIdMap().remove(fRemoteId, this);
      for (IWsSessionListener vLstn : fExecFrame.getSessionListeners()) {
        vLstn.onSessionClose(this, pCloseReason);
      }
    }
    if (sTrace.isEnabled()) {
      sTrace.publishDebug("close " + fRemoteId + " " + pCloseReason);
    }
  }

  @Override
  public void onError(Session pSession, Throwable pThr) {
    LogMgr.publishException(pThr, "Websocket error on client '%s'.", ILogMsg.LogType.Warning, fRemoteId);
  }

  /** The account signed in at the handshake, or null without an auth connector. */
  public String getAccount() {
    return fAccount;
  }

  public IUser getUser() {
    // The user is looked up in the universe on every call and is not cached.
    return fAccount == null ? null : fExecFrame.getUniverse().getUser(fAccount);
  }

  public Session getSession() {
    return fSession;
  }

  @Override
  public String getRemoteId() {
    return fRemoteId;
  }

  @Override
  public Future<?> sendMsg(CharSequence pMsg) {
    String vMsg = pMsg.toString();
    // The text is captured now; a failure in sendMsgNow surfaces only through the returned Future.
    return sSendPool.submit(() -> sendMsgNow(vMsg));
  }

  @Override
  public void sendMsgNow(CharSequence pMsg) {
    Session vSession = fSession;
    // A message for a closed or unopened session is silently dropped.
    if (vSession == null || !vSession.isOpen()) {
      return;
    }
    try {
      // A basic remote sends one message at a time.
      synchronized (vSession) {
        // Pool threads and direct callers all lock on the same session object.
        vSession.getBasicRemote().sendText(pMsg.toString());
      }
    } catch (IOException e) {
      // When called through sendMsg, this wrapped exception ends up in the Future.
      throw LogMgr.wrapMessage(e, "Websocket send failed.");
    }
  }

  public void close(CloseReason.CloseCodes pCode, String pReason) {
    try {
      // Closing an already closed session does nothing.
      if (fSession != null && fSession.isOpen()) {
        fSession.close(new CloseReason(pCode, pReason));
      }
    } catch (IOException e) {
      LogMgr.publishException(e, "Websocket close failed.", ILogMsg.LogType.Warning);
    }
  }

  @Override
  public Object getProperty(String pKey) {
    return fProps.get(pKey);
  }

  @Override
  public Object putProperty(String pKey, Object pValue) {
    return fProps.put(pKey, pValue);
  }

  @Override
  public Object removeProperty(String pKey) {
    return fProps.remove(pKey);
  }

  @Override
  public Object putOrRemoveProperty(String pKey, Object pValue) {
    // A null value removes the key instead of storing null, which a ConcurrentHashMap would
    // reject.
    return pValue == null ? fProps.remove(pKey) : fProps.put(pKey, pValue);
  }
}
