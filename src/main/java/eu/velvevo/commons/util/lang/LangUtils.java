package eu.velvevo.commons.util.lang;

/**
 * Helpers on language codes ("fr", "fr-FR", "en_US").
 */
public class LangUtils {

  /**
   * How well pLang answers pWanted: 3 same code, 2 same language with another region, 1 one of
   * them has no language, 0 another language.
   */
  public static int matchLang(String pWanted, String pLang) {
    if (pWanted == null || pLang == null || pWanted.isEmpty() || pLang.isEmpty()) return 1;
    String vWanted = pWanted.replace('_', '-').toLowerCase();
    String vLang = pLang.replace('_', '-').toLowerCase();
    if (vWanted.equals(vLang)) return 3;
    String vWantedBase = vWanted.split("-")[0];
    return vWantedBase.equals(vLang.split("-")[0]) ? 2 : 0;
  }
}
