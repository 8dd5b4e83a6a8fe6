/*
 * Holds a cookie's name, value and attributes, set through chained setters, and renders them as
 * the value of a Set-Cookie header.
 */
package eu.velvevo.core.execframe.httpservlet;

/**
 * A cookie to set on a client.
 */
public class WebCookie {
  protected final String fName;
  protected final String fValue;
  /**
   * Path "/" makes the cookie apply to every path of the site.
   */
  protected String fPath = "/";
  /**
   * HttpOnly is on by default and has no setter, so every rendered cookie carries it.
   */
  protected boolean fHttpOnly = true;
  protected boolean fSecure;
  protected String fSameSite;
  /**
   * The value -1 means no Max-Age is written, which leaves a cookie that lasts only for the
   * browser session.
   */
  protected long fMaxAgeS = -1;

  public WebCookie(String pName, String pValue) {
    fName = pName;
    fValue = pValue;
  }

  public String getName() {
    return fName;
  }

  public String getValue() {
    return fValue;
  }

  public WebCookie setPath(String pPath) {
    fPath = pPath;
    return this;
  }

  public WebCookie setSecure(boolean pSecure) {
    fSecure = pSecure;
    return this;
  }

  public WebCookie setSameSite(String pSameSite) {
    fSameSite = pSameSite;
    return this;
  }

  public WebCookie setMaxAge(long pSeconds) {
    fMaxAgeS = pSeconds;
    return this;
  }

  /** The value of a Set-Cookie header (RFC 6265). */
  public String getRFC6265SetCookie() {
    // The name and value are written as given, with no quoting or escaping.
    StringBuilder vBuf = new StringBuilder(fName).append('=').append(fValue);
    if (fPath != null) vBuf.append("; Path=").append(fPath);
    // -1 omits the attribute, while 0 writes "Max-Age=0".
    if (fMaxAgeS >= 0) vBuf.append("; Max-Age=").append(fMaxAgeS);
    if (fSecure) vBuf.append("; Secure");
    if (fHttpOnly) vBuf.append("; HttpOnly");
    if (fSameSite != null) vBuf.append("; SameSite=").append(fSameSite);
    return vBuf.toString();
  }
}
