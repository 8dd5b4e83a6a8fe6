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

  /** The alphabet of RFC 3548 for URLs and file names ('-' and '_'), without padding. */
  public static final int MAP_RFC3548_URLSAFE = 1;
  /** The standard alphabet, with padding. */
  public static final int MAP_STANDARD = 0;

  /** Appends (to a new StringBuilder when pOut is null) the Base64 of pLen bytes from pOffset. */
  public static CharSequence encode(StringBuilder pOut, byte[] pBytes, int pOffset, int pLen, int pMap) {
    byte[] vBytes = java.util.Arrays.copyOfRange(pBytes, pOffset, pOffset + pLen);
    String vText = pMap == MAP_RFC3548_URLSAFE ? java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(vBytes)
        : java.util.Base64.getEncoder().encodeToString(vBytes);
    return (pOut != null ? pOut : new StringBuilder()).append(vText);
  }
}
