package eu.velvevo.commons.syntax.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Streaming JSON writer: the caller opens and closes containers, writes keys and values; commas
 * are placed by the writer.
 */
public interface IJsonSerializer {
  IJsonSerializer startObject();
  IJsonSerializer endObject();
  IJsonSerializer startArray();
  IJsonSerializer endArray();
  IJsonSerializer key(String pKey);
  IJsonSerializer val(Object pValue);
  IJsonSerializer valNull();
  IJsonSerializer valBoolean(boolean pValue);
  IJsonSerializer valNumber(Number pValue);
  IJsonSerializer valString(CharSequence pValue);
  IJsonSerializer valArray(Object... pValues);
  Appendable getAppendable();

  /**
   * Writes a value in the standard Java form of JSON (null, text, number, boolean, map, collection,
   * array) through pSer; false, with nothing written, for any other object.
   */
  static boolean valStd(IJsonSerializer pSer, Object pValue) {
    if (pValue == null) pSer.valNull();
    else if (pValue instanceof CharSequence) pSer.valString((CharSequence) pValue);
    else if (pValue instanceof Number) pSer.valNumber((Number) pValue);
    else if (pValue instanceof Boolean) pSer.valBoolean((Boolean) pValue);
    else if (pValue instanceof Map) {
      pSer.startObject();
      for (Map.Entry<?, ?> vEntry : ((Map<?, ?>) pValue).entrySet()) {
        pSer.key(String.valueOf(vEntry.getKey()));
        pSer.val(vEntry.getValue());
      }
      pSer.endObject();
    } else if (pValue instanceof Collection) {
      pSer.startArray();
      for (Object vItem : (Collection<?>) pValue) pSer.val(vItem);
      pSer.endArray();
    } else if (pValue.getClass().isArray()) {
      pSer.startArray();
      for (int i = 0, n = Array.getLength(pValue); i < n; i++) pSer.val(Array.get(pValue, i));
      pSer.endArray();
    } else {
      return false;
    }
    return true;
  }
}
