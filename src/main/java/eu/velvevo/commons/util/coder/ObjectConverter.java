package eu.velvevo.commons.util.coder;

/**
 * Converts loosely typed values (texts, numbers) to typed ones.
 */
public class ObjectConverter {

  /** A number, or a text holding an integer, gives its int value; anything else gives the default. */
  public static int getInt(Object pValue, int pDefault) {
    if (pValue instanceof Number) return ((Number) pValue).intValue();
    if (pValue instanceof CharSequence) {
      String vStr = pValue.toString().trim();
      if (vStr.isEmpty()) return pDefault;
      try {
        return Integer.parseInt(vStr);
      } catch (NumberFormatException e) {
        try {
          return (int) Double.parseDouble(vStr);
        } catch (NumberFormatException e2) {
          return pDefault;
        }
      }
    }
    return pDefault;
  }

  /** An int from a loosely typed value, 0 when there is none. */
  public static int getInt(Object pValue) {
    return getInt(pValue, 0);
  }

  /** The parts of a list written with spaces or commas; null for a null text. */
  public static String[] getStringList(String pValue) {
    return pValue == null ? null : getStringList(pValue.replace(',', ' ').replaceAll("\\s+", " "), " ");
  }

  /** The non-empty parts of a text split on pSep; an empty array for a null text. */
  public static String[] getStringList(String pValue, String pSep) {
    if (pValue == null) return new String[0];
    java.util.List<String> vList = new java.util.ArrayList<>();
    for (String vPart : pValue.split(java.util.regex.Pattern.quote(pSep))) {
      if (!vPart.isEmpty()) vList.add(vPart);
    }
    return vList.toArray(new String[0]);
  }
}
