package eu.velvevo.commons.mime;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds MIME types from the extensions of names and URLs.
 */
public class MimeMgr {
  protected static final MimeMgr sDefault = new MimeMgr();

  protected final Map<String, String> fByExtension = new HashMap<>();

  public MimeMgr() {
    fByExtension.put("xml", "text/xml");
    fByExtension.put("json", "application/json");
    fByExtension.put("js", "text/javascript");
    fByExtension.put("css", "text/css");
    fByExtension.put("svg", "image/svg+xml");
    fByExtension.put("md", "text/markdown");
    fByExtension.put("webp", "image/webp");
  }

  public static MimeMgr getDefaultMimeMgr() {
    return sDefault;
  }

  /** The MIME type of the extension of the URL's last segment, null when unknown. */
  public String searchMimeFromUrl(String pUrl) {
    if (pUrl == null) return null;
    String vName = pUrl.substring(pUrl.lastIndexOf('/') + 1);
    int vDot = vName.lastIndexOf('.');
    if (vDot < 0) return null;
    String vMime = fByExtension.get(vName.substring(vDot + 1).toLowerCase(Locale.ROOT));
    return vMime != null ? vMime : URLConnection.guessContentTypeFromName(vName);
  }
}
