package eu.velvevo.commons.syntax.json;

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
}
