package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.HItemDefVersNet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

/**
 * The links of an XML item, read from its cached DOM: each element with a "refUri" attribute (in any namespace) is a link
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

  /** Reads the links of an item (from its cached DOM); pRoot resolves "id:" references. */
  public static ItemLinks read(ISrcNode pItem, ISrcNode pRoot) throws Exception {
    ItemLinks vResult = new ItemLinks();
    Document vDoc;
    try {
      vDoc = SrcFeatureCachedObjects.getDom(pItem, false);
    } catch (SAXParseException e) {
      vResult.fError = "Line " + e.getLineNumber() + ": " + e.getMessage();
      return vResult;
    }
    if (vDoc != null) xReadLinks(vDoc.getDocumentElement(), null, SrcFeatureUris.extractParentFromUri(pItem.getSrcUri()), pRoot, vResult);
    return vResult;
  }

  protected static void xReadLinks(Element pElt, HItemDefVersNet.HSubItem pSubItem, String pFolder, ISrcNode pRoot, ItemLinks pResult) {
    String vRef = null;
    String vSid = null;
    NamedNodeMap vAtts = pElt.getAttributes();
    for (int i = 0; i < vAtts.getLength(); i++) {
      Node vAtt = vAtts.item(i);
      String vName = vAtt.getLocalName() != null ? vAtt.getLocalName() : vAtt.getNodeName();
      if ("refUri".equals(vName)) vRef = vAtt.getNodeValue();
      else if ("id".equals(vName)) vSid = vAtt.getNodeValue();
    }
    if (vRef != null) {
      int vHash = vRef.indexOf('#');
      String vTarget = vHash >= 0 ? vRef.substring(0, vHash) : vRef;
      pResult.fLinks.add(new Link(pElt.getTagName(), vRef, resolve(vTarget, pFolder, pRoot), vHash >= 0 ? vRef.substring(vHash + 1) : null, pSubItem));
    }
    HItemDefVersNet.HSubItem vSubItem = vSid != null ? new HItemDefVersNet.HSubItem(vSid) : pSubItem;
    for (Node vCh = pElt.getFirstChild(); vCh != null; vCh = vCh.getNextSibling()) {
      if (vCh instanceof Element) xReadLinks((Element) vCh, vSubItem, pFolder, pRoot, pResult);
    }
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
