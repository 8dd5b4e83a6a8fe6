package eu.velvevo.commons.util.lang;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

/**
 * File helpers.
 */
public class FileUtils {

  protected static final List<String> DEFAULT_UNITS = List.of("B", "KB", "MB", "GB", "TB", "PB");

  /**
   * A size in bytes for people: divided by 1024 while it reaches 1024 and a larger unit is left.
   *
   * @param pBytes the size; a negative size gives null.
   * @param pNumberFormatPattern DecimalFormat pattern of the number, default "#,##0.#".
   * @param pGlobalPattern MessageFormat pattern over {0} the number and {1} the unit, default "{0} {1}".
   * @param pLanguage language tag of the number format, default English.
   * @param pUnits names of the units from bytes upwards, default B, KB, MB, GB, TB, PB.
   */
  public static String formatByteSize(Long pBytes, String pNumberFormatPattern, String pGlobalPattern, String pLanguage, List<?> pUnits) {
    if (pBytes == null || pBytes < 0) return null;
    List<?> vUnits = pUnits == null || pUnits.isEmpty() ? DEFAULT_UNITS : pUnits;
    double vSize = pBytes;
    int vUnit = 0;
    while (vSize >= 1024 && vUnit < vUnits.size() - 1) {
      vSize /= 1024;
      vUnit++;
    }
    Locale vLocale = pLanguage == null || pLanguage.isEmpty() ? Locale.ENGLISH : Locale.forLanguageTag(pLanguage);
    DecimalFormat vFormat = new DecimalFormat(pNumberFormatPattern == null || pNumberFormatPattern.isEmpty() ? "#,##0.#" : pNumberFormatPattern,
        DecimalFormatSymbols.getInstance(vLocale));
    String vPattern = pGlobalPattern == null || pGlobalPattern.isEmpty() ? "{0} {1}" : pGlobalPattern;
    return new MessageFormat(vPattern, vLocale).format(new Object[] { vFormat.format(vSize), String.valueOf(vUnits.get(vUnit)) });
  }
}
