package eu.velvevo.xml.xalan.stree;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Builds DOM documents from XML text: namespace aware, no DTD loading.
 */
public class StreeDOMBuilder {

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
    vBuilder.reset();
    return vBuilder.parse(pSource);
  }
}
