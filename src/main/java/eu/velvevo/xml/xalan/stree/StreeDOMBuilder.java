/*
 * Parses XML text into DOM documents with one DocumentBuilder per thread, then walks the tree so
 * that xml:id attributes become ID attributes. parseDocument resets the thread's builder, parses,
 * and calls markXmlIds on the root element, which recurses through child elements only.
 */
package eu.velvevo.xml.xalan.stree;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Builds DOM documents from XML text: namespace aware, no DTD loading; xml:id attributes are IDs,
 * found by getElementById.
 */
public class StreeDOMBuilder {

  /**
   * A DocumentBuilder is not meant for concurrent use, so each thread gets its own. A
   * configuration failure is rethrown as an IllegalStateException on that thread's first get.
   */
  protected static final ThreadLocal<DocumentBuilder> sBuilders = ThreadLocal.withInitial(() -> {
    try {
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      vFactory.setNamespaceAware(true);
      vFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      vFactory.setExpandEntityReferences(false);
      return vFactory.newDocumentBuilder();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  });

  public static Document parseDocument(InputSource pSource) throws Exception {
    DocumentBuilder vBuilder = sBuilders.get();
    // Clears state left by this thread's previous parse.
    vBuilder.reset();
    Document vDoc = vBuilder.parse(pSource);
    markXmlIds(vDoc.getDocumentElement());
    return vDoc;
  }

  protected static void markXmlIds(Element pElt) {
    if (pElt.hasAttributeNS(XMLConstants.XML_NS_URI, "id")) pElt.setIdAttributeNS(XMLConstants.XML_NS_URI, "id", true);
    for (Node vChild = pElt.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      if (vChild instanceof Element) markXmlIds((Element) vChild);
    }
  }
}
