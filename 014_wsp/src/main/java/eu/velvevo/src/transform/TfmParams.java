package eu.velvevo.src.transform;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a transform, read from a query string: "tfm=code&amp;name=value...".
 */
public class TfmParams {
  protected final Map<String, String> fParams = new LinkedHashMap<>();

  public static TfmParams newTfmParamsByQueryString(String pQueryString, String pCharset) throws Exception {
    TfmParams vParams = new TfmParams();
    for (String vPair : pQueryString.split("&")) {
      if (vPair.isEmpty()) continue;
      int vEq = vPair.indexOf('=');
      String vName = URLDecoder.decode(vEq < 0 ? vPair : vPair.substring(0, vEq), pCharset);
      String vValue = vEq < 0 ? "" : URLDecoder.decode(vPair.substring(vEq + 1), pCharset);
      vParams.fParams.put(vName, vValue);
    }
    return vParams;
  }

  /** The code of the transform: parameter "tfm". */
  public String getTransformCode() {
    return fParams.get("tfm");
  }

  public String getParam(String pName) {
    return fParams.get(pName);
  }

  public Map<String, String> getParams() {
    return Collections.unmodifiableMap(fParams);
  }
}
