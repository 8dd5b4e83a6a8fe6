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
}
