package eu.velvevo.commons.util.coder;

/**
 * Base64 text of bytes.
 */
public class Base64 {

  public static String encode(byte[] pBytes) {
    return java.util.Base64.getEncoder().encodeToString(pBytes);
  }

  public static byte[] decode(String pText) {
    return java.util.Base64.getDecoder().decode(pText);
  }
}
