package eu.velvevo.xml.parser;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * Gives XML readers (namespace aware, element names interned).
 */
public class PoolXmlReader {
  protected static final PoolXmlReader sSingleton = new PoolXmlReader();

  public static PoolXmlReader singleton() {
    return sSingleton;
  }

  /** A reader for one parse; pNamespaceAware sets namespace processing. */
  public XMLReader popXmlReaderAutoPooling(boolean pNamespaceAware) throws Exception {
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(pNamespaceAware);
    XMLReader vReader = vFactory.newSAXParser().getXMLReader();
    vReader.setFeature("http://xml.org/sax/features/string-interning", true);
    return vReader;
  }
}
