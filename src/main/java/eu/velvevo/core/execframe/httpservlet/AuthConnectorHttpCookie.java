/*
 * Issues and recognizes session cookies for an HTTP frame. setCookieSession draws a random token,
 * maps it to the user's account in an in-memory map, and gives the cookie to the caller.
 * tryHttpAuthenticate looks the request's cookie token up in that same map and resolves the
 * account through the frame's universe.
 */
package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.user.IUser;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Signs users in by a session cookie: a session is a random token mapped in memory to the account of
 * its user, and a request that carries it runs as that user.
 */
public class AuthConnectorHttpCookie implements IAuthConnectorHttp {
  public static final String COOKIE_NAME = "scSession";
  protected static final SecureRandom sRandom = new SecureRandom();
  /**
   * Maps each token to an account, and is shared by every request that sets or reads a session, so
   * it must allow concurrent access.
   */
  protected final Map<String, String> fSessions = new ConcurrentHashMap<>();

  @Override
  public void setCookieSession(List<WebCookie> pCookies, IUser pUser, HttpServletRequest pRequest, HttpServletResponse pResponse, IExecFrameHttpServlet pFrame) {
    // 32 random bytes (256 bits) encode to a 43-character URL-safe token with no padding, which
    // fits a cookie value without quoting.
    byte[] vBytes = new byte[32];
    sRandom.nextBytes(vBytes);
    String vToken = Base64.getUrlEncoder().withoutPadding().encodeToString(vBytes);
    fSessions.put(vToken, pUser.getAccount());
    WebCookie vCookie = new WebCookie(COOKIE_NAME, vToken);
    pCookies.add(vCookie);
    // With a null response, the cookie reaches the client only through pCookies.
    if (pResponse != null) pResponse.addHeader("Set-Cookie", vCookie.getRFC6265SetCookie());
  }

  @Override
  public IUser tryHttpAuthenticate(HttpServletRequest pRequest, IExecFrameHttpServlet pFrame) {
    Cookie[] vCookies = pRequest.getCookies();
    if (vCookies == null) return null;
    for (Cookie vCookie : vCookies) {
      // Several cookies may carry this name: tokens that are not in the map are skipped, and the
      // first known one decides the user.
      String vAccount = COOKIE_NAME.equals(vCookie.getName()) ? fSessions.get(vCookie.getValue()) : null;
      if (vAccount != null) return pFrame.getUniverse().getUser(vAccount);
    }
    return null;
  }
}
