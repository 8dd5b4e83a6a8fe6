package eu.velvevo.commons.syntax.json;

/**
 * Base of the JSON handlers. A handler reads one value: once pushed on the holder by initHandler, it
 * receives the events of that value and leaves the holder when the value ends. fDepth is the number
 * of containers open in the value. A handler may push another for the value of a key.
 */
public class JsonHandlerBase implements IJsonHandler {
  protected IJsonHandlerHolder fHolder;
  protected int fDepth;

  public JsonHandlerBase initHandler(IJsonHandlerHolder pHolder) {
    return initHandler(pHolder, false);
  }

  /** With pContainerAlreadyStarted, the handler reads the rest of a container already opened. */
  public JsonHandlerBase initHandler(IJsonHandlerHolder pHolder, boolean pContainerAlreadyStarted) {
    fHolder = pHolder;
    fDepth = pContainerAlreadyStarted ? 1 : 0;
    pHolder.pushHandler(this);
    return this;
  }

  protected void valueEnded() {
    if (fDepth == 0) fHolder.popHandler(this);
  }

  public final void startObject() throws Exception {
    fDepth++;
    xStartObject();
  }

  public final void endObject() throws Exception {
    xEndObject();
    fDepth--;
    valueEnded();
  }

  public final void startArray() throws Exception {
    fDepth++;
    xStartArray();
  }

  public final void endArray() throws Exception {
    xEndArray();
    fDepth--;
    valueEnded();
  }

  public final void key(CharSequence pKey) throws Exception {
    setKey(pKey);
  }

  public final void valString(CharSequence pValue) throws Exception {
    xSetString(pValue);
    valueEnded();
  }

  public final void valNumber(double pValue) throws Exception {
    xSetNumber(pValue);
    valueEnded();
  }

  public final void valBoolean(boolean pValue) throws Exception {
    xSetBoolean(pValue);
    valueEnded();
  }

  public final void valNull() throws Exception {
    xSetNull();
    valueEnded();
  }

  public void setKey(CharSequence pKey) throws Exception {
  }

  public void xStartObject() throws Exception {
  }

  public void xEndObject() throws Exception {
  }

  public void xStartArray() throws Exception {
  }

  public void xEndArray() throws Exception {
  }

  public void xSetString(CharSequence pValue) throws Exception {
  }

  public void xSetNumber(double pValue) throws Exception {
  }

  public void xSetBoolean(boolean pValue) throws Exception {
  }

  public void xSetNull() throws Exception {
  }
}
