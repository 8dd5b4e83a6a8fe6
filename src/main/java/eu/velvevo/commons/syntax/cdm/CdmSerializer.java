package eu.velvevo.commons.syntax.cdm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Map;

/**
 * Writes CDM text (syntax in {@link CdmObjectBuilder}): each value is written after its name, which
 * is empty at the top and usually in arrays.
 */
public class CdmSerializer {

  protected Appendable fOut;

  public CdmSerializer() {
    this(new StringBuilder());
  }

  public CdmSerializer(Appendable pOut) {
    fOut = pOut;
  }

  public Appendable getAppendable() {
    return fOut;
  }

  /** Writes maps, collections, null and other values (as their text) into pOut. */
  public static Appendable serializeCdmObject(Object pValue, Appendable pOut) {
    new CdmSerializer(pOut).value("", pValue);
    return pOut;
  }

  protected void value(String pName, Object pValue) {
    if (pValue instanceof Map) {
      startObject(pName);
      for (Map.Entry<?, ?> vEntry : ((Map<?, ?>) pValue).entrySet()) value(String.valueOf(vEntry.getKey()), vEntry.getValue());
      endObject();
    } else if (pValue instanceof Collection) {
      startArray(pName);
      for (Object vItem : (Collection<?>) pValue) value("", vItem);
      endArray();
    } else {
      property(pName, pValue);
    }
  }

  protected CdmSerializer raw(CharSequence pText) {
    try {
      fOut.append(pText);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return this;
  }

  public CdmSerializer startObject(String pName) {
    return raw(pName).raw("(");
  }

  public CdmSerializer endObject() {
    return raw(")");
  }

  public CdmSerializer startArray(String pName) {
    return raw(pName).raw("[");
  }

  public CdmSerializer endArray() {
    return raw("]");
  }

  /** A null value is written <code>~</code>; any other value as its quoted text. */
  public CdmSerializer property(String pName, Object pValue) {
    raw(pName);
    if (pValue == null) return raw("~");
    return raw("'").raw(pValue.toString().replace("'", "''")).raw("'");
  }
}
