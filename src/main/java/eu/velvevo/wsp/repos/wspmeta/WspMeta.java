/*
 * Holds a workspace's title, draft reference and type instance, and writes or reads them as the
 * wspMeta XML. writeXml and parseWspMeta mirror each other. The type element written by the type
 * instance is read back as a WspTypeRef plus its option references, and these are joined into a
 * WspTypeInst only when the document ends.
 */
package eu.velvevo.wsp.repos.wspmeta;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.repos.wsptype.WspTypeInst;
import eu.velvevo.wsp.repos.wsptype.WspTypeRef;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The properties of a workspace kept in its ".wspmeta" file:
 * <pre>&lt;wspMeta title="..."&gt;&lt;wspType key=".." version=".." lang=".." uri=".."&gt;&lt;wspOption .../&gt;&lt;/wspType&gt;&lt;/wspMeta&gt;</pre>
 */
public class WspMeta {
  protected String fTitle;
  protected IWspTypeInst fWspType;
  /** For a draft workspace, the code of the workspace it is the draft of. */
  protected String fWspRef;

  public String getWspRef() {
    return fWspRef;
  }

  public void setWspRef(String pWspRef) {
    fWspRef = pWspRef;
  }

  public String getTitle() {
    return fTitle;
  }

  public void setTitle(String pTitle) {
    fTitle = pTitle;
  }

  public IWspTypeInst getWspType() {
    return fWspType;
  }

  public void setWspType(IWspTypeInst pWspType) {
    fWspType = pWspType;
  }

  public void writeXml(IXmlWriter pWriter) {
    pWriter.writeHeaderXml(null);
    pWriter.writeStartTag("wspMeta");
    pWriter.writeAttribute("title", fTitle);
    // wspRef is written only for a draft, so a non-draft reads back with a null getWspRef.
    if (fWspRef != null) pWriter.writeAttribute("wspRef", fWspRef);
    // With no type the root closes as an empty element, and parsing that file leaves getWspType
    // null.
    if (fWspType == null) {
      pWriter.writeEndEmptyTag();
      return;
    }
    pWriter.writeEndOpenTag();
    fWspType.writeXml(pWriter);
    pWriter.writeCloseTag("wspMeta");
  }

  public static WspMeta parseWspMeta(InputStream pIn) throws Exception {
    WspMeta vMeta = new WspMeta();
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    // The anonymous handler keeps the type reference and option list across callbacks until
    // endDocument assembles them.
    vFactory.newSAXParser().parse(pIn, new DefaultHandler() {
      WspTypeRef fType;
      final List<IWspTypeRef> fOptions = new ArrayList<>();

      @Override
      public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
        switch (pLocalName) {
          case "wspMeta": vMeta.setTitle(pAtts.getValue("title")); vMeta.setWspRef(pAtts.getValue("wspRef")); break;
          // Matching is by local name at any depth. A second wspType replaces the first, while
          // wspOption elements keep accumulating.
          case "wspType": fType = WspTypeRef.fromXml(pAtts, false); break;
          // WspTypeRef.fromXml throws on a missing or empty key, so one keyless type or option
          // fails the whole parse.
          case "wspOption": fOptions.add(WspTypeRef.fromXml(pAtts, true)); break;
          default:
        }
      }

      @Override
      public void endDocument() {
        // Options are attached only when a wspType was seen. Options in a file without a type are
        // dropped and the type stays null.
        if (fType != null) vMeta.setWspType(new WspTypeInst(fType, fOptions));
      }
    });
    return vMeta;
  }
}
