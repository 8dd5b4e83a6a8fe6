/*
 * Runs a websocket execution frame for a universe. configureServletContext registers an endpoint
 * at fServletMapping, so the mapping must be set before it runs. Each connection gets a fresh
 * EndPointClient from EndpointConfigurator, which also filters handshake origins. When an auth
 * connector is set, the configurator authenticates the handshake and stores the account and client
 * id and label in the endpoint's user properties. Connected clients live in fClIdMap, keyed by
 * remote id. closeAllForMaintenance and the "beforeStopServices" universe event walk that map to
 * close sessions with GOING_AWAY.
 */
package eu.velvevo.core.execframe.websocket;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.execframe.ExecFrameBase;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.universe.IUnivEventListener;
import eu.velvevo.core.universe.IUniverse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServlet;
import javax.websocket.CloseReason;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

public class ExecFrameWebSocket extends ExecFrameBase implements IExecFrameWsServer, IUnivEventListener, IExecFrame.IExecFrame4ServletContext {

  /**
   * Kept without a trailing slash by setPublicRootUrl, so buildUrlService can append the service
   * path and a '/' without doubling it.
   */
  protected String fPublicRootUrl;

  protected String fPublicServicePath;

  protected String fServletMapping;

  /**
   * Exact origins, stored lower-cased; null means no exact filter. When this and fFilterOrigins
   * are both null, checkOrigin accepts every origin.
   */
  protected Set<String> fFilterOrigin;
  /**
   * Regex origin filters, matched against the whole origin string.
   */
  protected List<Pattern> fFilterOrigins;

  protected IAuthConnectorWebSocket fAuthConnector;

  /**
   * Plain HashMap keyed by service code; a later put for the same code replaces the earlier
   * handler.
   */
  protected Map<String, IWsJsonMsgHandler> fJsonMsgHandler = new HashMap<>();

  protected SecuredBag<IWsSessionListener> fSessionLstn = new SecuredBag<>();

  /**
   * Iterated by the close loops. ConcurrentHashMap iteration does not throw
   * ConcurrentModificationException if entries change meanwhile.
   */
  protected ConcurrentHashMap<String, EndPointClient> fClIdMap = new ConcurrentHashMap<>();


  protected class EndpointConfigurator extends ServerEndpointConfig.Configurator {
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getEndpointInstance(Class<T> pEndpointClass) throws InstantiationException {
      // Ignores the requested class and always builds a new client bound to this frame.
      return (T) new EndPointClient(ExecFrameWebSocket.this);
    }

    @Override
    public boolean checkOrigin(String pOrigin) {
      // No origin filter configured: every origin is accepted
      if (fFilterOrigin == null && fFilterOrigins == null) {
        return true;
      }
      // Lower-cases with Locale.US, the same way addOrigin stores entries, so the comparison
      // ignores case.
      if ((fFilterOrigin != null) && pOrigin != null && fFilterOrigin.contains(pOrigin.toLowerCase(Locale.US))) {
        return true;
      }
      if ((fFilterOrigins != null) && matchFilterOrigins(pOrigin)) {
        return true;
      }
      return false;
    }

    protected boolean matchFilterOrigins(String pOrigin) {
      // A missing Origin header passes when patterns are configured, but fails when only exact
      // origins are set.
      if (pOrigin == null) {
        return true;
      }
      for (Pattern vFilter : fFilterOrigins) {
        if (vFilter.matcher(pOrigin).matches()) {
          return true;
        }
      }
      return false;
    }

    @Override
    public void modifyHandshake(ServerEndpointConfig pSec, HandshakeRequest pRequest, HandshakeResponse pResponse) {
      if (fAuthConnector != null) {
        // The thread session wraps authentication, and the finally block ends it even if the
        // connector throws.
        getUniverse().startThreadSession();
        try {
          IUser vUser = fAuthConnector.tryWsAuthenticate(pSec, pRequest, ExecFrameWebSocket.this);
          // A null user stores no properties; the handshake itself is not rejected here.
          if (vUser != null) {
            pSec.getUserProperties().put(IUser.PROP_account, vUser.getAccount());
            // Only the first value of a repeated query parameter is kept.
            String vClId = getFirstParam(pRequest, PARAM_clId);
            if (vClId != null) {
              pSec.getUserProperties().put(PARAM_clId, vClId);
            }
            String vClLabel = getFirstParam(pRequest, PARAM_clLabel);
            if (vClLabel != null) {
              pSec.getUserProperties().put(PARAM_clLabel, vClLabel);
            }
          }
        } finally {
          getUniverse().endThreadSession();
        }
      }
    }

    protected String getFirstParam(HandshakeRequest pRequest, String pKey) {
      List<String> vPs = pRequest.getParameterMap().get(pKey);
      // Returns null both when the key is absent and when its value list is empty.
      return (vPs != null) && !vPs.isEmpty() ? vPs.get(0) : null;
    }
  }

  public ExecFrameWebSocket(IUniverse.IUniverseInternal pUniverse, String pCode) {
    super(pUniverse, pCode);
    assert pCode != null;
    // This registration is what makes onUniverseEvent close all clients before services stop.
    pUniverse.addUniverseEventListener("beforeStopServices", this); //$NON-NLS-1$
  }

  @Override
  public String getPublicRootUrl() {
    return fPublicRootUrl;
  }

  @Override
  public String buildUrlService(IService pService) {
    // Without a public root no service URL can be built, and callers get null.
    if (fPublicRootUrl == null) {
      return null;
    }
    StringBuilder vBuf = PoolBuffers.popStringBuilder();
    vBuf.append(fPublicRootUrl);
    // With root R, service path P and urn U the result is R + P + "/" + U; with no path it is R +
    // "/" + U.
    if (fPublicServicePath != null) {
      vBuf.append(fPublicServicePath);
    }
    vBuf.append('/');
    vBuf.append(pService.getSvcUrn());
    // Returns the pooled builder, so vBuf must not be used after this call.
    return PoolBuffers.getStringAndFreeStringBuilder(vBuf);
  }

  @Override
  public IAuthConnectorWebSocket getAuthConnector() {
    return fAuthConnector;
  }

  @Override
  public String getEndPointPath() {
    return fServletMapping;
  }

  @Override
  public FragmentSaxHandlerBase injectParams() {
    return new ExecFrameWebSocketLoader(this);
  }

  @Override
  public void addSessionListener(IWsSessionListener pSessionLstn) {
    fSessionLstn.add(pSessionLstn);
  }

  @Override
  public List<IWsSessionListener> getSessionListeners() {
    return fSessionLstn.asFrozenList();
  }

  @Override
  public void setJsonMsgHandler(String pSvcCd, IWsJsonMsgHandler pHandler) {
    fJsonMsgHandler.put(pSvcCd, pHandler);
  }

  @Override
  public IWsJsonMsgHandler getJsonMsgHandler(String pSvcCd) {
    return fJsonMsgHandler.get(pSvcCd);
  }

  @Override
  public ConcurrentHashMap<String, EndPointClient> getClIdMap() {
    return fClIdMap;
  }

  @Override
  public EndPointClient getEndPointByRemoteId(String pRemoteId) {
    return fClIdMap.get(pRemoteId);
  }

  public void setAuthConnector(IAuthConnectorWebSocket pAuthConnector) {
    fAuthConnector = pAuthConnector;
  }

  public void setPublicServicePath(String pPublicServicePath) {
    fPublicServicePath = pPublicServicePath;
  }

  public void setServletMapping(String pServletMapping) {
    fServletMapping = pServletMapping;
  }

  public void setPublicRootUrl(String pPublicRootUrl) {
    // Strips only one trailing slash, so "x//" becomes "x/".
    if (pPublicRootUrl != null && pPublicRootUrl.endsWith("/")) { //$NON-NLS-1$
      pPublicRootUrl = pPublicRootUrl.substring(0, pPublicRootUrl.length() - 1);
    }
    fPublicRootUrl = pPublicRootUrl;
  }

  public void addOrigin(String pOrigin) {
    if (pOrigin != null) {
      if (fFilterOrigin == null) {
        fFilterOrigin = new HashSet<>();
      }
      fFilterOrigin.add(pOrigin.toLowerCase(Locale.US));
    }
  }

  public void addOrigins(Pattern pOrigins) {
    if (pOrigins != null) {
      if (fFilterOrigins == null) {
        fFilterOrigins = new ArrayList<>();
      }
      fFilterOrigins.add(pOrigins);
    }
  }

  @Override
  public void configureServletContext(ServletContext pServletContext) {
    // The standard attribute under which a websocket-capable container publishes its
    // ServerContainer.
    ServerContainer vWsContainer = (ServerContainer) pServletContext.getAttribute(ServerContainer.class.getName());
    if (vWsContainer == null) {
      // Without a container the frame only logs a warning and registers no endpoint.
      LogMgr.publishTrace(
          "Websocket execFrame '" + getCode() + "' aborted: no " + ServerContainer.class.getName() + " found in Servlet Context.", ILogMsg.LogType.Warning); //$NON-NLS-1$//$NON-NLS-2$
      return;
    }
    try {
      // Placeholder servlet reserving the mapping used by the websocket endpoint
      ServletRegistration.Dynamic vServlet = pServletContext.addServlet(getUniverse().getUniverseCode() + "~" + getCode() + "~ServletFakeForWs", new HttpServlet() { //$NON-NLS-1$ //$NON-NLS-2$
      });
      vServlet.addMapping(fServletMapping);
      ServerEndpointConfig.Builder vConfigBd = ServerEndpointConfig.Builder.create(EndPointClient.class, fServletMapping);
      vConfigBd.configurator(new EndpointConfigurator());
      vWsContainer.addEndpoint(vConfigBd.build());
      if (EndPointClient.sTrace.isEnabled()) {
        LogMgr.publishTrace("Ws launched: " + pServletContext.getContextPath() + fServletMapping); //$NON-NLS-1$
      }
    } catch (Exception e) {
      // Any registration failure, such as a duplicate servlet name or endpoint path, surfaces as a
      // wrapped exception.
      throw LogMgr.wrapMessage(e, "Init Websocket failed."); //$NON-NLS-1$
    }
  }

  @Override
  public void closeAllForMaintenance(IPermission pPerm) {
    IUniverse vUniv = getUniverse();
    for (EndPointClient vEndPoint : fClIdMap.values()) {
      IUser vUser = vUniv.getUser(vEndPoint.getAccount());
      // Super admins are never disconnected for maintenance.
      if (vUser.isSuperAdmin()) {
        continue;
      }
      IRolesCurrentUser vUserRoles = (IRolesCurrentUser) vUser.getAdapted(IRolesCurrentUser.class);
      // A session stays open when its user has no roles adapter or holds pPerm; every other
      // session is closed.
      if ((vUserRoles == null) || vUniv.getExtPoints().hasPermission(pPerm, RolesSet.getRoles(vUserRoles))) {
        continue;
      }
      vEndPoint.close(CloseReason.CloseCodes.GOING_AWAY, "Server maintennance"); //$NON-NLS-1$
    }
  }

  @Override
  public void onUniverseEvent(String pCodeEvent, @SuppressWarnings("unused") Object pFrom, IUniverse pUniverse, @SuppressWarnings("unused") Object... pParams) {
    // Closes every client regardless of pCodeEvent; the constructor registers only for
    // "beforeStopServices".
    for (EndPointClient vEndPoint : fClIdMap.values()) {
      vEndPoint.close(CloseReason.CloseCodes.GOING_AWAY, "Server shutdown"); //$NON-NLS-1$
    }
  }
}
