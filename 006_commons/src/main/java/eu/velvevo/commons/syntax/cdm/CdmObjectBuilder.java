package eu.velvevo.commons.syntax.cdm;

import eu.velvevo.commons.syntax.json.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds maps, lists and strings from CDM or JSON text.
 * <p>
 * CDM is the compact data notation of the program: an object is <code>(name value name value)</code>,
 * an array <code>[value value]</code>, a string <code>'text'</code> (a quote inside is doubled) and
 * <code>~</code> is null. A name runs up to the value that follows it. For instance
 * <code>(endPoint'http://localhost:8081'maxLength'60000')</code>.
 */
public class CdmObjectBuilder {

  /** Text that starts with '{', '"', or '[' not followed by a CDM value, is JSON; other text is CDM. */
  public static Object parseCdmOrJson(String pText) {
    if (pText == null) return null;
    String vText = pText.trim();
    if (vText.isEmpty()) return null;
    char c = vText.charAt(0);
    if (c == '{' || c == '"' || (c == '[' && (vText.length() < 2 || "'([~".indexOf(vText.charAt(1)) < 0))) {
      try {
        return new JsonParser().parseValue(vText);
      } catch (Exception e) {
        throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
      }
    }
    return parseCdm(vText);
  }

  public static Object parseCdm(CharSequence pText) {
    int[] vPos = {0};
    Object vResult = readValue(pText, vPos);
    if (vPos[0] != pText.length()) throw new IllegalArgumentException("Unexpected text after the CDM value at " + vPos[0]);
    return vResult;
  }

  protected static Object readValue(CharSequence pText, int[] pPos) {
    if (pPos[0] >= pText.length()) throw new IllegalArgumentException("Unexpected end of CDM");
    char c = pText.charAt(pPos[0]++);
    switch (c) {
      case '~':
        return null;
      case '\'': {
        StringBuilder vSb = new StringBuilder();
        while (true) {
          if (pPos[0] >= pText.length()) throw new IllegalArgumentException("Unterminated CDM string");
          char s = pText.charAt(pPos[0]++);
          if (s == '\'') {
            if (pPos[0] < pText.length() && pText.charAt(pPos[0]) == '\'') {
              vSb.append('\'');
              pPos[0]++;
            } else {
              return vSb.toString();
            }
          } else {
            vSb.append(s);
          }
        }
      }
      case '[': {
        List<Object> vList = new ArrayList<>();
        while (pPos[0] < pText.length() && pText.charAt(pPos[0]) != ']') {
          readName(pText, pPos);
          vList.add(readValue(pText, pPos));
        }
        pPos[0]++;
        return vList;
      }
      case '(': {
        Map<String, Object> vMap = new LinkedHashMap<>();
        while (pPos[0] < pText.length() && pText.charAt(pPos[0]) != ')') {
          String vName = readName(pText, pPos);
          vMap.put(vName, readValue(pText, pPos));
        }
        pPos[0]++;
        return vMap;
      }
      default:
        throw new IllegalArgumentException("Unexpected character '" + c + "' in CDM at " + (pPos[0] - 1));
    }
  }

  protected static String readName(CharSequence pText, int[] pPos) {
    int vStart = pPos[0];
    while (pPos[0] < pText.length() && "'([~".indexOf(pText.charAt(pPos[0])) < 0) pPos[0]++;
    return pText.subSequence(vStart, pPos[0]).toString();
  }
}
