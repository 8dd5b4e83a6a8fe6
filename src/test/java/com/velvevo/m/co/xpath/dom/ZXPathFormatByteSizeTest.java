/*
 * Checks formatByteSize, compiled through ZXPath.createXPath, on the size attribute of the root
 * element of a parsed document. It covers the default locale, a given locale, and a call with no
 * argument that fails.
 */
package com.velvevo.m.co.xpath.dom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** formatByteSize called from an XPath compiled with the program's function table. */
class ZXPathFormatByteSizeTest {

  static String eval(String pExpr, Document pDoc) throws Exception {
    XPath vXPath = ZXPath.createXPath(pExpr, null, null, XPath.SELECT);
    return vXPath.execute(new XPathContext(), pDoc.getDocumentElement(), null).str();
  }

  @Test
  void formatsSizes() throws Exception {
    Document vDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader("<file size='1572864'/>")));
    // 1572864 is 1.5 × 1048576, so the expected text is 1.5 MB, with a comma as decimal separator
    // for 'fr'.
    assertEquals("1.5 MB", eval("formatByteSize(@size)", vDoc));
    assertEquals("1,5 MB", eval("formatByteSize(@size, 'fr')", vDoc));
    // Arity is checked at compile time.
    assertThrows(TransformerException.class, () -> eval("formatByteSize()", vDoc));
  }
}
