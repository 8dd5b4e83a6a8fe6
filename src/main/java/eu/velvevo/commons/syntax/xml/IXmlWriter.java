package eu.velvevo.commons.syntax.xml;

/**
 * Writes XML as a flow of tags. A start tag (writeStartTag) takes attributes and ends with
 * writeEndOpenTag or writeEndEmptyTag. Failures of the output are unchecked.
 */
public interface IXmlWriter extends AutoCloseable {

  /** The XML declaration, in UTF-8 when pEncoding is null. */
  void writeHeaderXml(String pEncoding);

  /** &lt;name&gt; */
  void writeOpenTag(String pName);

  /** &lt;name/&gt; */
  void writeEmptyTag(String pName);

  /** &lt;/name&gt; */
  void writeCloseTag(String pName);

  /** &lt;name, to be followed by attributes. */
  void writeStartTag(String pName);

  /** An attribute of the current start tag; nothing when the value is null. */
  void writeAttribute(String pName, String pValue);

  void writeEndOpenTag();

  void writeEndEmptyTag();

  /** Escaped text. */
  void writeText(CharSequence pText);

  /** Text already in XML. */
  void writeXmlFragment(String pXml);

  @Override
  void close();
}
