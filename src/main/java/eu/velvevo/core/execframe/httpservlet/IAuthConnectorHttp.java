package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.user.IUser;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Signs users in on an HTTP exec frame by session cookies.
 */
public interface IAuthConnectorHttp {

  /**
   * Opens a session of pUser on pFrame and adds the cookies that carry it to pCookies (and to
   * pResponse when not null).
   */
  void setCookieSession(List<WebCookie> pCookies, IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pFrame) throws Exception;

  /** The user of the session that pRequest carries, or null (the request then runs as no user). */
  IUser tryHttpAuthenticate(HttpServletRequest pRequest, IExecFrameHttpServlet pFrame);
}
