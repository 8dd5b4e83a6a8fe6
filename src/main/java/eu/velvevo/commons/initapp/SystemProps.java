package eu.velvevo.commons.initapp;

/**
 * System properties set by the program.
 */
public class SystemProps {
  public static void setProperty(String pKey, String pValue) {
    if (pValue == null) System.clearProperty(pKey);
    else System.setProperty(pKey, pValue);
  }
}
