package eu.velvevo.commons.util.coder;

/**
 * Digit sets for short ids: BASE52 holds letters only (valid first char of an XML name), BASE62
 * letters and digits.
 */
public class RandomUtils {

  public static final char[] BASE52 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

  public static final char[] BASE62 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
}
