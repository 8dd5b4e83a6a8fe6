package eu.velvevo.commons.syntax.json;

/**
 * Receives the events of a JSON reader.
 */
public interface IJsonHandler {

  /** Holds the stack of handlers: the handler on top receives the events. */
  interface IJsonHandlerHolder {
    void pushHandler(IJsonHandler pHandler);

    void popHandler(IJsonHandler pHandler);
  }

  void startObject() throws Exception;
  void endObject() throws Exception;
  void startArray() throws Exception;
  void endArray() throws Exception;
  void key(CharSequence pKey) throws Exception;
  void valString(CharSequence pValue) throws Exception;
  void valNumber(double pValue) throws Exception;
  void valBoolean(boolean pValue) throws Exception;
  void valNull() throws Exception;
}
