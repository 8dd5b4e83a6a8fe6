package eu.velvevo.commons.util.lang;

/**
 * Reading of option values written as text.
 */
public class Options {

  /** "true", "yes", "on" and "1" are true, in any case; anything else, null included, is false. */
  public static boolean isTrue(String pValue) {
    if (pValue == null) return false;
    String vValue = pValue.trim().toLowerCase();
    return vValue.equals("true") || vValue.equals("yes") || vValue.equals("on") || vValue.equals("1");
  }

  /** An option given as any object: a Boolean, or its text read by isTrue(String). */
  public static boolean isTrue(Object pValue) {
    if (pValue instanceof Boolean) return (Boolean) pValue;
    return pValue != null && isTrue(pValue.toString());
  }

  /** "false", "no", "off" and "0" are false, in any case; anything else, null included, is not. */
  public static boolean isFalse(Object pValue) {
    if (pValue instanceof Boolean) return !(Boolean) pValue;
    if (pValue == null) return false;
    String vValue = pValue.toString().trim().toLowerCase();
    return vValue.equals("false") || vValue.equals("no") || vValue.equals("off") || vValue.equals("0");
  }
}
