/*
 * Serves a universe's services over HTTP. configureServletContext registers one servlet under the
 * servlet mapping, and that servlet sends each request to serve. serve picks the service from the
 * first path segment, signs the user in, and runs the service's dialog inside a universe thread
 * session. The configuration read by injectParams sets the public root URL, the service path and
 * the mapping, which buildUrlService then joins. The mapping is captured when the servlet is
 * registered, so the configuration must be read before configureServletContext.
 */
package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.websocket.AuthConnectorWsBasic;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.execframe.ExecFrameBase;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.universe.IUniverse;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.Attributes;

/**
 * The HTTP exec frame. A request to <code>{servletMapping}/{service code}/{residual path}</code>
 * creates the service's dialog with its context (the universe of its service, the request's user),
 * fills it through the dialog's params reader (cdaction, param and the reader's own parameters), executes
 * it and answers through the dialog's sender. Only cdActions marked SafeCdAction run on a GET.
 */
public class ExecFrameHttpServlet extends ExecFrameBase implements IExecFrame.IExecFrame4ServletContext, IExecFrameHttpServlet {
  protected String fPublicRootUrl;
  protected String fPublicServicePath;
  /**
   * This is the default mapping, replaced by the servletMapping attribute; it is also the URL path
   * whenever no publicServicePath is configured.
   */
  protected String fServletMapping = "/s";
  /**
   * Session cookies are the default; an authConnector element replaces this with a new instance of
   * the named class, which needs a no-argument constructor.
   */
  protected IAuthConnectorHttp fAuthConnector = new AuthConnectorHttpCookie();

  public ExecFrameHttpServlet(IUniverse.IUniverseInternal pUniverse, String pCode) {
    super(pUniverse, pCode);
  }

  public String getPublicRootUrl() {
    return fPublicRootUrl;
  }

  public IAuthConnectorHttp getAuthConnector() {
    return fAuthConnector;
  }

  public String buildUrlService(IService pService) {
    if (fPublicRootUrl == null) return null;
    // With root R, no service path, the default mapping and urn "edit", this gives R + "/s/edit".
    return fPublicRootUrl + (fPublicServicePath != null ? fPublicServicePath : fServletMapping) + '/' + pService.getSvcUrn();
  }

  @Override
  public FragmentSaxHandlerBase injectParams() {
    return new FragmentSaxHandlerBase() {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        if (isRootElt()) {
          String vRoot = pAttributes.getValue("publicRootUrl");
          // A single trailing slash is dropped, so a root "R/" joined with "/s" does not yield
          // "R//s".
          if (vRoot != null && vRoot.endsWith("/")) vRoot = vRoot.substring(0, vRoot.length() - 1);
          fPublicRootUrl = vRoot;
          fPublicServicePath = pAttributes.getValue("publicServicePath");
          // Without the attribute, the current mapping is kept.
          if (pAttributes.getValue("servletMapping") != null) fServletMapping = pAttributes.getValue("servletMapping");
          return true;
        }
        // <authConnector class="FQCN of an IAuthConnectorHttp"/>, by default session cookies.
        if ("authConnector".equals(pLocalName)) fAuthConnector = (IAuthConnectorHttp) Class.forName(pAttributes.getValue("class")).getDeclaredConstructor().newInstance();
        return false;
      }
    };
  }

  public void configureServletContext(ServletContext pServletContext) {
    // The servlet name joins the universe code and the frame code with "~", so each universe and
    // frame pair gets its own servlet name in the container.
    ServletRegistration.Dynamic vServlet = pServletContext.addServlet(getUniverse().getUniverseCode() + "~" + getCode(), new HttpServlet() {
      @Override
      protected void service(HttpServletRequest pReq, HttpServletResponse pResp) throws IOException {
        serve(pReq, pResp);
      }
    });
    vServlet.addMapping(fServletMapping + "/*");
  }

  protected void serve(HttpServletRequest pReq, HttpServletResponse pResp) throws IOException {
    String vPath = pReq.getPathInfo();
    // A null path info (a request to the mapping itself) or just "/" carries no service code.
    if (vPath == null || vPath.length() < 2) {
      pResp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    // "/edit/a/b" gives a slash at index 5, service "edit" and residual "a/b"; "/edit" has no
    // slash, so the residual is null.
    int vSlash = vPath.indexOf('/', 1);
    String vSvcCode = vSlash < 0 ? vPath.substring(1) : vPath.substring(1, vSlash);
    String vResidual = vSlash < 0 ? null : vPath.substring(vSlash + 1);
    IService vService = getUniverse().getService(vSvcCode);
    IDialog vDialog = vService != null ? vService.newDialog() : null;
    // Both an unknown service and a service that returns no dialog answer 404.
    if (vDialog == null) {
      pResp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown service: " + vSvcCode);
      return;
    }
    // A request with a Basic Authorization header is made on behalf of its user; wrong credentials get 401.
    // Without one, the auth connector signs in the user of its session cookie, if any.
    IUser vUser = null;
    String vAuth = pReq.getHeader("Authorization");
    // The scheme prefix is compared ignoring case, so "basic " also takes this branch.
    if (vAuth != null && vAuth.regionMatches(true, 0, "Basic ", 0, 6)) {
      vUser = AuthConnectorWsBasic.authenticateBasic(getUniverse(), vAuth);
      if (vUser == null) {
        // The challenge uses the universe code as its realm.
        pResp.setHeader("WWW-Authenticate", "Basic realm=\"" + getUniverse().getUniverseCode() + "\"");
        pResp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return;
      }
    } else {
      vUser = fAuthConnector.tryHttpAuthenticate(pReq, this);
    }
    // The thread session starts only after the early returns above, so only the finally block
    // below has to end it.
    getUniverse().startThreadSession();
    // The thread user is swapped only when someone is signed in, and the finally block restores it
    // under the same condition, so an anonymous request leaves it as it was.
    IUser vPrevUser = vUser != null ? ThreadUser.setUser(vUser) : null;
    try {
      Context vContext = new Context();
      vContext.setUniverse(vDialog.getUniverse());
      vContext.setContextUser(vUser);
      vDialog.setContext(vContext);
      vDialog.setCdAction(pReq.getParameter("cdaction"));
      vDialog.setParam(pReq.getParameter("param"));
      ((ReaderParamsBase) vDialog.getParamsInitializer(this, null)).initDialogFromServlet(vDialog, pReq, vResidual);
      String vCdAction = vDialog.getCdAction();
      // When the request names no cdaction, the default cdAction of a SvcDialogBase is the one the
      // GET check judges.
      if (vCdAction == null && vDialog instanceof SvcDialogBase) vCdAction = ((SvcDialogBase) vDialog).getDefaultCdAction();
      // GET and HEAD may run only safe cdActions, while any other method skips this check.
      if (("GET".equals(pReq.getMethod()) || "HEAD".equals(pReq.getMethod())) && !vDialog.isSafeCdAction(vCdAction)) {
        pResp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "cdAction '" + vCdAction + "' needs a POST.");
        return;
      }
      IDialog vResult = vDialog.executeDialog();
      // If the result's sender is not a SenderHttpResponseBase, nothing is written and the
      // response is left as is.
      Object vSender = vResult.getDialogResult(this, null);
      if (vSender instanceof SenderHttpResponseBase) ((SenderHttpResponseBase) vSender).sendDialogResult(vResult, pReq, pResp);
    } catch (SvcDialogBase.UnknownCdActionException e) {
      pResp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
    } catch (ScSecurityError e) {
      pResp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
    } catch (Exception e) {
      LogMgr.publishException(e, "Request to service '%s' failed.", ILogMsg.LogType.Error, vSvcCode);
      // If part of the response was already sent, the status can no longer change, so the failure
      // is only logged.
      if (!pResp.isCommitted()) pResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, LogMgr.getMessage(e));
    } finally {
      // The thread user is restored before the session ends, in the reverse order of their setup.
      if (vUser != null) ThreadUser.setUser(vPrevUser);
      getUniverse().endThreadSession();
    }
  }
}
