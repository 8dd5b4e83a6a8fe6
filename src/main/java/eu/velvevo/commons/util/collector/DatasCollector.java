/*
 * Holds values by key in a map and walks a fixed copy of the requested keys with a cursor.
 * startIterate puts the cursor at the start, and each nextDataKey call returns one key and
 * advances. Null marks the end.
 */
package eu.velvevo.commons.util.collector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collector of the values of a fixed list of keys, iterated in the order of the list.
 */
public class DatasCollector implements IDatasCollector {
  protected final List<String> fKeys;
  protected final Map<String, Object> fDatas = new HashMap<>();
  protected int fIterPos;

  public DatasCollector(Collection<String> pKeys) {
    // Copied, so later changes to the caller's collection do not alter the requested keys.
    fKeys = new ArrayList<>(pKeys);
  }

  @Override
  public Collection<String> getDataKeys() {
    return fKeys;
  }

  @Override
  public void putData(String pKey, Object pValue) {
    fDatas.put(pKey, pValue);
  }

  @Override
  public Object getData(String pKey) {
    return fDatas.get(pKey);
  }

  @Override
  public void resetDatas() {
    fDatas.clear();
  }

  @Override
  public void startIterate() {
    fIterPos = 0;
  }

  @Override
  public String nextDataKey() {
    return fIterPos < fKeys.size() ? fKeys.get(fIterPos++) : null;
  }
}
