/*
 * Turns each IXmlWriter call straight into text appended to one output. It keeps no record of open
 * tags, so the caller must order the calls itself: writeStartTag, then any writeAttribute calls,
 * then writeEndOpenTag or writeEndEmptyTag. Text and attribute values pass through appendEscaped,
 * while tag names, attribute names and XML fragments are appended as given. Every IOException of
 * the output is rethrown as an UncheckedIOException.
 */
package eu.velvevo.commons.syntax.xml;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * An IXmlWriter on an Appendable (a Writer, a StringBuilder...). close() closes a closeable
 * output.
 */
public class XmlWriterAppendable implements IXmlWriter {
  protected final Appendable fOut;

  public XmlWriterAppendable(Appendable pOut) {
    fOut = pOut;
  }

  public Appendable getAppendable() {
    return fOut;
  }

  /**
   * Returns this so that the writing methods can chain several appends in one statement.
   */
  protected XmlWriterAppendable append(CharSequence pText) {
    try {
      fOut.append(pText);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return this;
  }

  /**
   * The text is escaped into a buffer and appended once. In attributes, the quote, newline and tab
   * become references, so the value keeps its quote delimiter and a parser does not normalize its
   * whitespace; in text they stay literal. A carriage return is always a reference: in text,
   * "a\r\nb" gives "a&#13;\nb".
   */
  protected void appendEscaped(CharSequence pText, boolean pInAtt) {
    StringBuilder vSb = new StringBuilder(pText.length() + 16);
    for (int i = 0; i < pText.length(); i++) {
      char vC = pText.charAt(i);
      switch (vC) {
        case '<': vSb.append("&lt;"); break;
        case '>': vSb.append("&gt;"); break;
        case '&': vSb.append("&amp;"); break;
        case '"': vSb.append(pInAtt ? "&quot;" : "\""); break;
        case '\n': vSb.append(pInAtt ? "&#10;" : "\n"); break;
        case '\r': vSb.append("&#13;"); break;
        case '\t': vSb.append(pInAtt ? "&#9;" : "\t"); break;
        default: vSb.append(vC);
      }
    }
    append(vSb);
  }

  @Override
  public void writeHeaderXml(String pEncoding) {
    append("<?xml version=\"1.0\" encoding=\"").append(pEncoding != null ? pEncoding : "UTF-8").append("\"?>\n");
  }

  @Override
  public void writeOpenTag(String pName) {
    append("<").append(pName).append(">");
  }

  @Override
  public void writeEmptyTag(String pName) {
    append("<").append(pName).append("/>");
  }

  @Override
  public void writeCloseTag(String pName) {
    append("</").append(pName).append(">");
  }

  @Override
  public void writeStartTag(String pName) {
    append("<").append(pName);
  }

  @Override
  public void writeAttribute(String pName, String pValue) {
    // A null value writes no attribute at all, not an empty one.
    if (pValue == null) return;
    append(" ").append(pName).append("=\"");
    appendEscaped(pValue, true);
    append("\"");
  }

  @Override
  public void writeEndOpenTag() {
    append(">");
  }

  @Override
  public void writeEndEmptyTag() {
    append("/>");
  }

  @Override
  public void writeText(CharSequence pText) {
    if (pText != null) appendEscaped(pText, false);
  }

  @Override
  public void writeXmlFragment(String pXml) {
    if (pXml != null) append(pXml);
  }

  @Override
  public void close() {
    try {
      // A Closeable output is closed, a Flushable one is only flushed, and a StringBuilder gets
      // neither.
      if (fOut instanceof Closeable) ((Closeable) fOut).close();
      else if (fOut instanceof Flushable) ((Flushable) fOut).flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
