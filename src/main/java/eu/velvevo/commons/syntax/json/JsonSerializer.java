package eu.velvevo.commons.syntax.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.BitSet;

/**
 * Writes JSON to an Appendable.
 */
public class JsonSerializer implements IJsonSerializer {
  protected Appendable fOut;
  /** For each open container, whether a value was already written in it. */
  protected final BitSet fHasValue = new BitSet();
  protected int fLevel;
  /** Levels whose values follow each other with no comma between them. */
  protected final BitSet fNoComma = new BitSet();
  protected boolean fAfterKey;
  protected boolean fRestrictASCIIChars;

  public JsonSerializer(Appendable pOut) {
    fOut = pOut;
  }

  /** A serializer into a new StringBuilder, read by getAppendable().toString(). */
  public JsonSerializer() {
    this(new StringBuilder());
  }

  public static String stringify(Object pValue) {
    StringBuilder vSb = new StringBuilder();
    new JsonSerializer(vSb).val(pValue);
    return vSb.toString();
  }

  public Appendable getAppendable() {
    return fOut;
  }

  /** Writes the characters above 127 as \\u escapes. */
  public void setRestrictASCIIChars(boolean pRestrict) {
    fRestrictASCIIChars = pRestrict;
  }

  public void reset(Appendable pOut) {
    fOut = pOut;
    fHasValue.clear();
    fLevel = 0;
    fAfterKey = false;
  }

  protected IJsonSerializer raw(CharSequence pText) {
    try {
      fOut.append(pText);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return this;
  }

  /** Writes the comma that precedes a new member or item, if one is needed. */
  protected void beforeValue() {
    if (fAfterKey) {
      fAfterKey = false;
      return;
    }
    if (fLevel > 0) {
      if (fHasValue.get(fLevel) && !fNoComma.get(fLevel)) raw(",");
      fHasValue.set(fLevel);
    }
  }

  public IJsonSerializer startObject() {
    beforeValue();
    fLevel++;
    fHasValue.clear(fLevel);
    fNoComma.clear(fLevel);
    return raw("{");
  }

  public IJsonSerializer endObject() {
    fLevel--;
    return raw("}");
  }

  public IJsonSerializer startArray() {
    beforeValue();
    fLevel++;
    fHasValue.clear(fLevel);
    fNoComma.clear(fLevel);
    return raw("[");
  }

  public IJsonSerializer endArray() {
    fLevel--;
    return raw("]");
  }

  /** Opens a level with no bracket written: its values are separated by commas or not at all. */
  public void pushLevel(boolean pWithCommas) {
    fLevel++;
    fHasValue.clear(fLevel);
    fNoComma.set(fLevel, !pWithCommas);
  }

  public void popLevel() {
    fLevel--;
  }

  /** Writes what precedes a value written by the caller itself: a comma in an array or object. */
  public void startRawValue() {
    beforeValue();
  }

  public IJsonSerializer key(String pKey) {
    beforeValue();
    writeString(pKey);
    raw(":");
    fAfterKey = true;
    return this;
  }

  public IJsonSerializer valNull() {
    beforeValue();
    return raw("null");
  }

  public IJsonSerializer valBoolean(boolean pValue) {
    beforeValue();
    return raw(pValue ? "true" : "false");
  }

  public IJsonSerializer valNumber(Number pValue) {
    beforeValue();
    if (pValue instanceof Double || pValue instanceof Float) {
      double d = pValue.doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) return raw("null");
      if (d == Math.rint(d) && Math.abs(d) < 1e15) return raw(Long.toString((long) d));
    }
    return raw(pValue.toString());
  }

  public IJsonSerializer valString(CharSequence pValue) {
    if (pValue == null) return valNull();
    beforeValue();
    writeString(pValue);
    return this;
  }

  public IJsonSerializer valArray(Object... pValues) {
    startArray();
    for (Object vValue : pValues) val(vValue);
    return endArray();
  }

  public JsonSerializer val(Object pValue) {
    xVal(pValue);
    return this;
  }

  protected IJsonSerializer xVal(Object pValue) {
    if (IJsonSerializer.valStd(this, pValue)) return this;
    if (pValue instanceof IJsonisable) {
      try {
        ((IJsonisable) pValue).writeJson(this);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      return this;
    }
    return valString(pValue.toString());
  }

  /** Writes a quoted and escaped JSON string. */
  protected void writeString(CharSequence pStr) {
    raw("\"");
    writeEscaped(pStr);
    raw("\"");
  }

  protected void writeEscaped(CharSequence pStr) {
    StringBuilder vSb = new StringBuilder(pStr.length() + 8);
    for (int i = 0; i < pStr.length(); i++) {
      char c = pStr.charAt(i);
      switch (c) {
        case '"': vSb.append("\\\""); break;
        case '\\': vSb.append("\\\\"); break;
        case '\n': vSb.append("\\n"); break;
        case '\r': vSb.append("\\r"); break;
        case '\t': vSb.append("\\t"); break;
        case '\b': vSb.append("\\b"); break;
        case '\f': vSb.append("\\f"); break;
        default:
          if (c < 0x20 || (fRestrictASCIIChars && c > 127) || c == '\u2028' || c == '\u2029') {
            vSb.append(String.format("\\u%04x", (int) c));
          } else {
            vSb.append(c);
          }
      }
    }
    raw(vSb);
  }

  /** An Appendable whose text lands escaped inside a JSON string of this serializer. */
  public Appendable escapingAppendable() {
    return new Appendable() {
      public Appendable append(CharSequence pCsq) {
        writeEscaped(pCsq);
        return this;
      }

      public Appendable append(CharSequence pCsq, int pStart, int pEnd) {
        writeEscaped(pCsq.subSequence(pStart, pEnd));
        return this;
      }

      public Appendable append(char pC) {
        writeEscaped(String.valueOf(pC));
        return this;
      }
    };
  }

  /** Opens a string value whose content is then written through escapingAppendable. */
  public void startString() {
    beforeValue();
    raw("\"");
  }

  public void endString() {
    raw("\"");
  }
}
