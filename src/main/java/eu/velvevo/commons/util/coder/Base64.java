package eu.velvevo.commons.util.coder;

/**
 * Base64 text of bytes.
 */
public class Base64 {

  public static final char[] MAP_RFC3548 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  /** The URL and file name safe alphabet: '-' and '_' in place of '+' and '/'. */
  public static final char[] MAP_RFC3548_URLSAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

  /** Appends to pSb (a new one when null) the pLen bytes from pOffset written with the 64 chars of pMap, without padding. */
  public static StringBuilder encode(StringBuilder pSb, byte[] pBytes, int pOffset, int pLen, char[] pMap) {
    if (pSb == null) pSb = new StringBuilder();
    int vEnd = pOffset + pLen;
    for (int i = pOffset; i < vEnd; i += 3) {
      int vBits = (pBytes[i] & 0xff) << 16;
      if (i + 1 < vEnd) vBits |= (pBytes[i + 1] & 0xff) << 8;
      if (i + 2 < vEnd) vBits |= pBytes[i + 2] & 0xff;
      pSb.append(pMap[(vBits >> 18) & 63]).append(pMap[(vBits >> 12) & 63]);
      if (i + 1 < vEnd) pSb.append(pMap[(vBits >> 6) & 63]);
      if (i + 2 < vEnd) pSb.append(pMap[vBits & 63]);
    }
    return pSb;
  }

  public static String encode(byte[] pBytes) {
    return java.util.Base64.getEncoder().encodeToString(pBytes);
  }

  public static byte[] decode(String pText) {
    return java.util.Base64.getDecoder().decode(pText);
  }
}
