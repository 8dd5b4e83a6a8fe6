package com.velvevo.s.fw.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reading of the parameters of a query string ("a=1&b=x%20y").
 */
public class HParamsQueryString {
  /** Names and decoded values, alternately: name at an even index, its value next. */
  protected final java.util.List<String> fNamesValues = new java.util.ArrayList<>();

  public HParamsQueryString(String pQueryString) {
    if (pQueryString == null) return;
    for (String vPart : pQueryString.split("&")) {
      if (vPart.isEmpty()) continue;
      int vEq = vPart.indexOf('=');
      fNamesValues.add(URLDecoder.decode(vEq < 0 ? vPart : vPart.substring(0, vEq), StandardCharsets.UTF_8));
      fNamesValues.add(vEq < 0 ? "" : URLDecoder.decode(vPart.substring(vEq + 1), StandardCharsets.UTF_8));
    }
  }

  /** Twice the number of parameters. */
  public int size() {
    return fNamesValues.size();
  }

  public String get(int pIndex) {
    return fNamesValues.get(pIndex);
  }

  /** The decoded value of the first parameter named pName, or null when the query string has none. */
  public static String extractParam(String pQueryString, String pName) {
    if (pQueryString == null) return null;
    for (String vPart : pQueryString.split("&")) {
      int vEq = vPart.indexOf('=');
      String vName = vEq < 0 ? vPart : vPart.substring(0, vEq);
      if (URLDecoder.decode(vName, StandardCharsets.UTF_8).equals(pName)) {
        return vEq < 0 ? "" : URLDecoder.decode(vPart.substring(vEq + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  /** The decoded parameters of a query string, in their order (the last value of a repeated name wins). */
  public static HParams hParseQueryString(String pQueryString) {
    HParams vParams = new HParams();
    if (pQueryString == null) return vParams;
    for (String vPart : pQueryString.split("&")) {
      if (vPart.isEmpty()) continue;
      int vEq = vPart.indexOf('=');
      vParams.put(URLDecoder.decode(vEq < 0 ? vPart : vPart.substring(0, vEq), StandardCharsets.UTF_8),
          vEq < 0 ? "" : URLDecoder.decode(vPart.substring(vEq + 1), StandardCharsets.UTF_8));
    }
    return vParams;
  }

  /** Parameters by name, written back as a query string by toString. */
  public static class HParams extends LinkedHashMap<String, String> {
    @Override
    public String toString() {
      StringBuilder vBuf = new StringBuilder();
      for (Map.Entry<String, String> vEntry : entrySet()) {
        if (vBuf.length() > 0) vBuf.append('&');
        vBuf.append(URLEncoder.encode(vEntry.getKey(), StandardCharsets.UTF_8));
        if (!vEntry.getValue().isEmpty()) vBuf.append('=').append(URLEncoder.encode(vEntry.getValue(), StandardCharsets.UTF_8));
      }
      return vBuf.toString();
    }
  }
}
