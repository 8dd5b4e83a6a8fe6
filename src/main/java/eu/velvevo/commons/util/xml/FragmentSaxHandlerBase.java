package eu.velvevo.commons.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers of a document fragment. Subclasses implement xStartElement and
 * xEndElement; element names are interned by the reader, so they may be compared by identity.
 */
public abstract class FragmentSaxHandlerBase extends DefaultHandler implements IFragmentSaxHandler {
  protected XMLReader fXMLReader;
  protected ContentHandler fParentHandler;
  /** Number of elements open in this fragment. */
  protected int fDepth;
  protected boolean fForChildren;

  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    fXMLReader = pReader;
    fParentHandler = pReader.getContentHandler();
    // The parent counted this element's start, but its end comes to this handler.
    if (fParentHandler instanceof FragmentSaxHandlerBase) ((FragmentSaxHandlerBase) fParentHandler).fDepth--;
    fForChildren = false;
    fDepth = 0;
    pReader.setContentHandler(this);
    startElement(pUri, pLocalName, pQName, pAtts);
  }

  public void initSaxHandlerForChildren(XMLReader pReader) {
    fXMLReader = pReader;
    fParentHandler = pReader.getContentHandler();
    fForChildren = true;
    fDepth = 0;
    pReader.setContentHandler(this);
  }

  public XMLReader getXMLReader() {
    return fXMLReader;
  }

  /** True while the root element of the fragment is read. */
  public boolean isRootElt() {
    return !fForChildren && fDepth == 1;
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) throws SAXException {
    fDepth++;
    try {
      xStartElement(pUri, pLocalName, pQName, pAtts);
    } catch (SAXException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {
    if (fDepth == 0) {
      // End of the element whose children this handler read: the parent gets it back.
      fXMLReader.setContentHandler(fParentHandler);
      fParentHandler.endElement(pUri, pLocalName, pQName);
      return;
    }
    try {
      xEndElement(pUri, pLocalName, pQName);
    } catch (SAXException | RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new SAXException(e);
    }
    fDepth--;
    if (fDepth == 0 && !fForChildren) fXMLReader.setContentHandler(fParentHandler);
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) throws SAXException {
    xCharacters(pCh, pStart, pLength);
  }

  /** Returns true when the element was understood. */
  protected abstract boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception;

  protected void xEndElement(String pUri, String pLocalName, String pQName) throws Exception {
  }

  protected void xCharacters(char[] pCh, int pStart, int pLength) throws SAXException {
  }
}
