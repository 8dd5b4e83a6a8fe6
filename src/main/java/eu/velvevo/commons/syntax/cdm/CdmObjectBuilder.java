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
    Builder vBuilder = new Builder();
    CdmParser vParser = CdmParser.getPooledParser();
    try {
      vParser.parse(pText, vBuilder);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    } finally {
      CdmParser.freePooledParser(vParser);
    }
    return vBuilder.fResult;
  }

  /** Builds maps (objects), lists (arrays) and strings from the parser events. */
  protected static class Builder implements ICdmHandler {
    protected final ArrayList<Object> fStack = new ArrayList<>();
    protected Object fResult;

    @SuppressWarnings("unchecked")
    protected void add(CharSequence pName, Object pValue) {
      if (fStack.isEmpty()) fResult = pValue;
      else {
        Object vParent = fStack.get(fStack.size() - 1);
        if (vParent instanceof Map) ((Map<String, Object>) vParent).put(pName.toString(), pValue);
        else ((List<Object>) vParent).add(pValue);
      }
    }

    public void startObject(CharSequence pName) {
      Map<String, Object> vMap = new LinkedHashMap<>();
      add(pName, vMap);
      fStack.add(vMap);
    }

    public void endObject() {
      fStack.remove(fStack.size() - 1);
    }

    public void startArray(CharSequence pName) {
      List<Object> vList = new ArrayList<>();
      add(pName, vList);
      fStack.add(vList);
    }

    public void endArray() {
      fStack.remove(fStack.size() - 1);
    }

    public void property(CharSequence pName, Object pValue) {
      add(pName, pValue);
    }
  }
}
