/*
 * Parses JSON text by recursive descent over the shared cursor fText and fPos, sending each event
 * to whatever handler is on top of the stack at that moment. Handlers push and pop themselves
 * while parsing, so the receiver can change between events; with an empty stack the text is still
 * checked but the events go nowhere. parseValue reads one value and rejects any trailing text
 * other than whitespace.
 */
package eu.velvevo.commons.syntax.json;

import java.util.ArrayList;

/**
 * Reads JSON text and sends its events to the handler on top of its stack.
 */
public class JsonReader implements IJsonHandler.IJsonHandlerHolder {
  protected final ArrayList<IJsonHandler> fStack = new ArrayList<>();
  protected CharSequence fText;
  protected int fPos;

  public void pushHandler(IJsonHandler pHandler) {
    fStack.add(pHandler);
  }

  public void popHandler(IJsonHandler pHandler) {
    int vLast = fStack.size() - 1;
    // Pops only when pHandler is on top; otherwise the stack is left as it is.
    if (vLast >= 0 && fStack.get(vLast) == pHandler) fStack.remove(vLast);
  }

  protected IJsonHandler top() {
    return fStack.isEmpty() ? null : fStack.get(fStack.size() - 1);
  }

  /** Reads one JSON value. */
  public void parseValue(CharSequence pText) throws Exception {
    fText = pText;
    fPos = 0;
    readValue();
    skipWs();
    if (fPos < fText.length()) throw error("Unexpected text after the value");
  }

  protected Exception error(String pMsg) {
    return new IllegalArgumentException(pMsg + " at " + fPos);
  }

  protected void skipWs() {
    while (fPos < fText.length() && Character.isWhitespace(fText.charAt(fPos))) fPos++;
  }

  /**
   * Skips whitespace and peeks without consuming; callers advance fPos themselves.
   */
  protected char next() throws Exception {
    skipWs();
    if (fPos >= fText.length()) throw error("Unexpected end of JSON");
    return fText.charAt(fPos);
  }

  protected void readValue() throws Exception {
    char c = next();
    IJsonHandler h;
    switch (c) {
      case '{': {
        fPos++;
        // top() is read again before each event, since the previous event may have pushed or
        // popped a handler.
        if ((h = top()) != null) h.startObject();
        if (next() == '}') {
          fPos++;
        } else {
          while (true) {
            if (next() != '"') throw error("Key expected");
            String vKey = readString();
            if (next() != ':') throw error("':' expected");
            fPos++;
            // The key event comes before the value is read, so a handler may push another handler
            // for that value.
            if ((h = top()) != null) h.key(vKey);
            readValue();
            c = next();
            // Consumes the comma or closing brace returned by next.
            fPos++;
            if (c == '}') break;
            if (c != ',') throw error("',' or '}' expected");
          }
        }
        if ((h = top()) != null) h.endObject();
        break;
      }
      case '[': {
        fPos++;
        if ((h = top()) != null) h.startArray();
        if (next() == ']') {
          fPos++;
        } else {
          while (true) {
            readValue();
            c = next();
            fPos++;
            if (c == ']') break;
            if (c != ',') throw error("',' or ']' expected");
          }
        }
        if ((h = top()) != null) h.endArray();
        break;
      }
      case '"': {
        String vStr = readString();
        if ((h = top()) != null) h.valString(vStr);
        break;
      }
      default:
        // Literals match by prefix only: truex gives true and then fails as unexpected text.
        if (startsWith("true")) {
          if ((h = top()) != null) h.valBoolean(true);
        } else if (startsWith("false")) {
          if ((h = top()) != null) h.valBoolean(false);
        } else if (startsWith("null")) {
          if ((h = top()) != null) h.valNull();
        } else {
          int vStart = fPos;
          while (fPos < fText.length() && "+-0123456789.eE".indexOf(fText.charAt(fPos)) >= 0) fPos++;
          if (vStart == fPos) throw error("Unexpected character '" + c + "'");
          double vNum = Double.parseDouble(fText.subSequence(vStart, fPos).toString());
          if ((h = top()) != null) h.valNumber(vNum);
        }
    }
  }

  protected boolean startsWith(String pWord) {
    if (fPos + pWord.length() <= fText.length() && fText.subSequence(fPos, fPos + pWord.length()).toString().equals(pWord)) {
      fPos += pWord.length();
      return true;
    }
    return false;
  }

  protected String readString() throws Exception {
    // Starts just past the opening quote and returns with fPos after the closing one.
    fPos++;
    StringBuilder vSb = new StringBuilder();
    while (true) {
      if (fPos >= fText.length()) throw error("Unterminated string");
      char c = fText.charAt(fPos++);
      if (c == '"') return vSb.toString();
      if (c == '\\') {
        char e = fText.charAt(fPos++);
        switch (e) {
          case 'n': vSb.append('\n'); break;
          case 'r': vSb.append('\r'); break;
          case 't': vSb.append('\t'); break;
          case 'b': vSb.append('\b'); break;
          case 'f': vSb.append('\f'); break;
          case 'u':
            vSb.append((char) Integer.parseInt(fText.subSequence(fPos, fPos + 4).toString(), 16));
            fPos += 4;
            break;
          // Other escapes, such as \" \\ and \/, append the escaped character itself.
          default: vSb.append(e);
        }
      } else {
        vSb.append(c);
      }
    }
  }
}
