package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The links of an XML item: each element with a "refUri" attribute (in any namespace) is a link
 * named by the element's qualified name, to "uri", "uri#subItemId", "id:..." or a path relative
 * to the item's folder. An element with an "id" attribute is a sub item, from which the links
 * below it leave.
 */
public class ItemLinks {

  /** A link read from the item; fUriDest is null when the reference resolves to nothing. */
  public static class Link {
    public final String fName;
    public final String fRef;
    public final String fUriDest;
    public final String fSubItemIdDest;
    public final HItemDefVersNet.HSubItem fSubItemFrom;

    Link(String pName, String pRef, String pUriDest, String pSubItemIdDest, HItemDefVersNet.HSubItem pSubItemFrom) {
      fName = pName;
      fRef = pRef;
      fUriDest = pUriDest;
      fSubItemIdDest = pSubItemIdDest;
      fSubItemFrom = pSubItemFrom;
    }
  }

  public final List<Link> fLinks = new ArrayList<>();
  /** The parse error of a malformed item, null when well formed. */
  public String fError;

  /** True for the nodes read as items: files named *.xml. */
  public static boolean isItem(ISrcNode pNode) {
    return pNode != null && pNode.getContentStatus() == ISrcNode.STATUS_FILE && pNode.getContentName().endsWith(".xml");
  }

  /** Reads the links of an item; pRoot resolves "id:" references. */
  public static ItemLinks read(ISrcNode pItem, ISrcNode pRoot) throws Exception {
    ItemLinks vResult = new ItemLinks();
    SAXParserFactory vFactory = SAXParserFactory.newInstance();
    vFactory.setNamespaceAware(true);
    String vFolder = SrcFeatureUris.extractParentFromUri(pItem.getSrcUri());
    try (InputStream vIn = pItem.newInputStream(true)) {
      vFactory.newSAXParser().parse(vIn, new DefaultHandler() {
        final Deque<HItemDefVersNet.HSubItem> fSubItems = new ArrayDeque<>();
        final Deque<Boolean> fPushed = new ArrayDeque<>();

        @Override
        public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
          String vRef = null;
          String vSid = null;
          for (int i = 0; i < pAtts.getLength(); i++) {
            if ("refUri".equals(pAtts.getLocalName(i))) vRef = pAtts.getValue(i);
            else if ("id".equals(pAtts.getLocalName(i))) vSid = pAtts.getValue(i);
          }
          if (vRef != null) {
            String vFragment = null;
            int vHash = vRef.indexOf('#');
            String vTarget = vHash >= 0 ? vRef.substring(0, vHash) : vRef;
            if (vHash >= 0) vFragment = vRef.substring(vHash + 1);
            vResult.fLinks.add(new Link(pQName, vRef, resolve(vTarget, vFolder, pRoot), vFragment, fSubItems.peek()));
          }
          fPushed.push(vSid != null);
          if (vSid != null) fSubItems.push(new HItemDefVersNet.HSubItem(vSid));
        }

        @Override
        public void endElement(String pUri, String pLocalName, String pQName) {
          if (fPushed.pop()) fSubItems.pop();
        }
      });
    } catch (SAXParseException e) {
      vResult.fError = "Line " + e.getLineNumber() + ": " + e.getMessage();
    }
    return vResult;
  }

  /** The URI of a reference, null when it leads nowhere. */
  protected static String resolve(String pRef, String pFolder, ISrcNode pRoot) {
    if (SrcFeatureIds.isSrcId(pRef)) {
      ISrcNode vNode = SrcFeatureIds.findNodeById(pRoot, pRef);
      return vNode != null ? vNode.getSrcUri() : null;
    }
    String vUri = pRef.startsWith("/") ? "" : pFolder;
    for (String vSeg : (pRef.startsWith("/") ? pRef.substring(1) : pRef).split("/")) {
      if (vSeg.isEmpty() || vSeg.equals(".")) continue;
      if (vSeg.equals("..")) {
        if (vUri.isEmpty()) return null;
        vUri = SrcFeatureUris.extractParentFromUri(vUri);
      } else {
        vUri = vUri + "/" + vSeg;
      }
    }
    return vUri;
  }
}
