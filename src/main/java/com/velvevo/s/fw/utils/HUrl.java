package com.velvevo.s.fw.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding of parameters (application/x-www-form-urlencoded) and its decoding.
 */
public class HUrl {

  public static String encodeParam(String pValue, String pCharset) {
    return URLEncoder.encode(pValue, Charset.forName(pCharset));
  }

  /** Decodes what encodeParam encodes. */
  public static String decodeURI(String pValue, String pCharset) {
    return URLDecoder.decode(pValue, Charset.forName(pCharset));
  }

  /** Appends the UTF-8 URL encoding of the text. */
  public static void encodeParamTo(CharSequence pValue, Appendable pOut) {
    try {
      pOut.append(URLEncoder.encode(pValue.toString(), StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Encodes a whole URL: characters that may not stand in a URL (spaces, non ASCII, quotes, angle
   * brackets...) are percent-encoded in UTF-8; the reserved characters of the URL syntax are kept.
   */
  public static String encodeUrl(String pUrl) {
    StringBuilder vSb = new StringBuilder(pUrl.length() + 16);
    for (byte b : pUrl.getBytes(StandardCharsets.UTF_8)) {
      int c = b & 0xff;
      if (c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) vSb.append((char) c);
      else vSb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
    }
    return vSb.toString();
  }
}
