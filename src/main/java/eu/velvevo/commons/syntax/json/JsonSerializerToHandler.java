package eu.velvevo.commons.syntax.json;

import java.util.ArrayList;

/**
 * A JSON writer whose output is not text but the events of a JSON handler: what is written is read
 * by the handler (and the sub-handlers it pushes), as if it were parsed.
 */
public class JsonSerializerToHandler implements IJsonSerializer, IJsonHandler.IJsonHandlerHolder {
  protected final ArrayList<IJsonHandler> fStack = new ArrayList<>();

  public JsonSerializerToHandler(JsonHandlerBase pHandler) {
    pHandler.initHandler(this);
  }

  public void pushHandler(IJsonHandler pHandler) {
    fStack.add(pHandler);
  }

  public void popHandler(IJsonHandler pHandler) {
    int vLast = fStack.size() - 1;
    if (vLast >= 0 && fStack.get(vLast) == pHandler) fStack.remove(vLast);
  }

  protected interface IEvent {
    void send(IJsonHandler pHandler) throws Exception;
  }

  /** Sends the event to the handler on top; once the handler has read its value, events are dropped. */
  protected IJsonSerializer send(IEvent pEvent) {
    if (fStack.isEmpty()) return this;
    try {
      pEvent.send(fStack.get(fStack.size() - 1));
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return this;
  }

  public IJsonSerializer startObject() {
    return send(IJsonHandler::startObject);
  }

  public IJsonSerializer endObject() {
    return send(IJsonHandler::endObject);
  }

  public IJsonSerializer startArray() {
    return send(IJsonHandler::startArray);
  }

  public IJsonSerializer endArray() {
    return send(IJsonHandler::endArray);
  }

  public IJsonSerializer key(String pKey) {
    return send(h -> h.key(pKey));
  }

  public IJsonSerializer valNull() {
    return send(IJsonHandler::valNull);
  }

  public IJsonSerializer valBoolean(boolean pValue) {
    return send(h -> h.valBoolean(pValue));
  }

  public IJsonSerializer valNumber(Number pValue) {
    return send(h -> h.valNumber(pValue.doubleValue()));
  }

  public IJsonSerializer valString(CharSequence pValue) {
    if (pValue == null) return valNull();
    return send(h -> h.valString(pValue));
  }

  public IJsonSerializer valArray(Object... pValues) {
    startArray();
    for (Object vValue : pValues) val(vValue);
    return endArray();
  }

  /** A value in the standard Java form of JSON (maps, collections, arrays, strings, numbers, booleans). */
  public IJsonSerializer val(Object pValue) {
    if (IJsonSerializer.valStd(this, pValue)) return this;
    return valString(pValue.toString());
  }

  /** No text is written. */
  public Appendable getAppendable() {
    return null;
  }
}
