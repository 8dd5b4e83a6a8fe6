/*
 * Rebuilds XML text from the SAX events of a fragment into one StringBuilder. A start tag is left
 * open until content or its end arrives, so an element with no content becomes a self-closing tag,
 * while even white-space characters close it first and force a separate end tag.
 */
package eu.velvevo.commons.util.xml;

import org.xml.sax.Attributes;

/**
 * Serializes the fragment it reads back to XML text.
 */
public class FragmentSaxHandlerToXml extends FragmentSaxHandlerBase {
  protected final StringBuilder fSb = new StringBuilder();
  /**
   * True between writing a start tag's attributes and writing its '>'; xEndElement reads it to
   * choose "/>" over "</name>".
   */
  protected boolean fOpenTag;

  public StringBuilder getStringBuilder() {
    return fSb;
  }

  protected void closeOpenTag() {
    if (fOpenTag) {
      fSb.append('>');
      fOpenTag = false;
    }
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
    closeOpenTag();
    fSb.append('<').append(pQName);
    for (int i = 0; i < pAttributes.getLength(); i++) {
      fSb.append(' ').append(pAttributes.getQName(i)).append("=\"");
      escape(pAttributes.getValue(i), true);
      fSb.append('"');
    }
    fOpenTag = true;
    return true;
  }

  @Override
  protected void xEndElement(String pUri, String pLocalName, String pQName) {
    if (fOpenTag) {
      fSb.append("/>");
      fOpenTag = false;
    } else {
      fSb.append("</").append(pQName).append('>');
    }
  }

  @Override
  protected void xCharacters(char[] pCh, int pStart, int pLength) {
    closeOpenTag();
    escape(new String(pCh, pStart, pLength), false);
  }

  /**
   * Double quotes are escaped only in attribute values: a"b<c gives a"b&lt;c in text and
   * a&quot;b&lt;c in an attribute.
   */
  protected void escape(String pText, boolean pInAtt) {
    for (int i = 0; i < pText.length(); i++) {
      char c = pText.charAt(i);
      switch (c) {
        case '<': fSb.append("&lt;"); break;
        case '>': fSb.append("&gt;"); break;
        case '&': fSb.append("&amp;"); break;
        case '"': if (pInAtt) fSb.append("&quot;"); else fSb.append(c); break;
        default: fSb.append(c);
      }
    }
  }
}
