package eu.velvevo.core.execframe.httpservlet.cors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cross-origin (CORS) helpers of the HTTP frames.
 */
public class CorsBase {
  public static final String HEADER_EXPOSE = "Access-Control-Expose-Headers";

  /** Lets the scripts of other origins read a response header. */
  public static void addExposeHeader(String pHeader, HttpServletRequest pReq, HttpServletResponse pResp) {
    String vCurrent = pResp.getHeader(HEADER_EXPOSE);
    pResp.setHeader(HEADER_EXPOSE, vCurrent == null || vCurrent.isEmpty() ? pHeader : vCurrent + ", " + pHeader);
  }
}
