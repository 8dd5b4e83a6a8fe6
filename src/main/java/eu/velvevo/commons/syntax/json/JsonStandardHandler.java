package eu.velvevo.commons.syntax.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the standard Java form of a JSON value: LinkedHashMap, ArrayList, String, Double, Boolean
 * or null.
 */
public class JsonStandardHandler extends JsonHandlerBase {
  /** Open containers, innermost last, with the pending key of each object. */
  protected final ArrayList<Object> fContainers = new ArrayList<>();
  protected final ArrayList<String> fKeys = new ArrayList<>();
  protected Object fResult;

  public Object getResult() {
    return fResult;
  }

  @SuppressWarnings("unchecked")
  protected void addValue(Object pValue) {
    if (fContainers.isEmpty()) {
      fResult = pValue;
      xValueBuilt(pValue);
      return;
    }
    Object vContainer = fContainers.get(fContainers.size() - 1);
    if (vContainer instanceof Map) {
      ((Map<String, Object>) vContainer).put(fKeys.get(fKeys.size() - 1), pValue);
    } else {
      ((List<Object>) vContainer).add(pValue);
    }
  }

  /** Called when the whole value is built. */
  protected void xValueBuilt(Object pValue) {
  }

  @Override
  public void setKey(CharSequence pKey) {
    fKeys.set(fKeys.size() - 1, pKey.toString());
  }

  @Override
  public void xStartObject() {
    fContainers.add(new LinkedHashMap<String, Object>());
    fKeys.add(null);
  }

  @Override
  public void xEndObject() {
    fKeys.remove(fKeys.size() - 1);
    addValue(fContainers.remove(fContainers.size() - 1));
  }

  @Override
  public void xStartArray() {
    fContainers.add(new ArrayList<Object>());
    fKeys.add(null);
  }

  @Override
  public void xEndArray() {
    fKeys.remove(fKeys.size() - 1);
    addValue(fContainers.remove(fContainers.size() - 1));
  }

  @Override
  public void xSetString(CharSequence pValue) {
    addValue(pValue.toString());
  }

  @Override
  public void xSetNumber(double pValue) {
    addValue(pValue);
  }

  @Override
  public void xSetBoolean(boolean pValue) {
    addValue(pValue);
  }

  @Override
  public void xSetNull() {
    addValue(null);
  }

  /**
   * Builds one value and puts it in a map under a key. It is pushed on the holder by each reset.
   */
  public static class FragmentJsonStandardHandler extends JsonStandardHandler {
    protected Map<String, Object> fTarget;
    protected String fTargetKey;

    @Override
    public JsonHandlerBase initHandler(IJsonHandlerHolder pHolder, boolean pContainerAlreadyStarted) {
      fHolder = pHolder;
      return this;
    }

    @SuppressWarnings("unchecked")
    public void reset(Map<String, ?> pTarget, String pKey) {
      fTarget = (Map<String, Object>) pTarget;
      fTargetKey = pKey;
      fContainers.clear();
      fKeys.clear();
      fDepth = 0;
      fHolder.pushHandler(this);
    }

    @Override
    protected void xValueBuilt(Object pValue) {
      fTarget.put(fTargetKey, pValue);
    }
  }
}
