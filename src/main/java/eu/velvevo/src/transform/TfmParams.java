package eu.velvevo.src.transform;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a transform, read from a query string: "tfm=code&amp;name=value...".
 */
public class TfmParams {
  protected final Map<String, String> fParams = new LinkedHashMap<>();

  /** The parameters of the transform of code pType ("tfm"), to be completed by setParam. */
  public static TfmParams ofType(String pType) {
    return new TfmParams().setParam("tfm", pType);
  }

  /** A null charset reads the query string as UTF-8 (the charset of toString). */
  public static TfmParams newTfmParamsByQueryString(String pQueryString, String pCharset) throws Exception {
    if (pCharset == null) pCharset = "UTF-8";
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

  public TfmParams setParam(String pName, String pValue) {
    fParams.put(pName, pValue);
    return this;
  }

  public void putParam(String pName, String pValue) {
    fParams.put(pName, pValue);
  }

  /** The last transform of the chain: these parameters hold one transform only. */
  public TfmParams getLastTransform() {
    return this;
  }

  /** The query string that newTfmParamsByQueryString reads back (UTF-8). */
  @Override
  public String toString() {
    StringBuilder vBuf = new StringBuilder();
    for (Map.Entry<String, String> vEntry : fParams.entrySet()) {
      if (vBuf.length() > 0) vBuf.append('&');
      vBuf.append(URLEncoder.encode(vEntry.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(vEntry.getValue(), StandardCharsets.UTF_8));
    }
    return vBuf.toString();
  }
}
