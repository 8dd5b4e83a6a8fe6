package eu.velvevo.commons.util.collector;

import java.util.Collection;

/**
 * Collects the values of a set of requested data keys.
 */
public interface IDatasCollector {

  /** The requested keys. */
  Collection<String> getDataKeys();

  void putData(String pKey, Object pValue);

  Object getData(String pKey);

  /** Drops the values, keeping the requested keys. */
  void resetDatas();

  /** Restarts the iteration over the requested keys. */
  void startIterate();

  /** The next requested key, null at the end. */
  String nextDataKey();
}
