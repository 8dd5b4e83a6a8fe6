package eu.velvevo.commons.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A SAX handler that takes over a fragment of a document from the reader's current handler and
 * gives it back at the fragment's end.
 */
public interface IFragmentSaxHandler {

  /** Takes over the element whose start is given, and its content. */
  void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException;

  /** Takes over the children of the element being read, up to that element's end. */
  void initSaxHandlerForChildren(XMLReader pReader);
}
