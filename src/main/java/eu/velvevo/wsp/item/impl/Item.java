/*
 * Wraps one workspace node as an XML item and recomputes every answer from that node on each call.
 * The root element comes from the node's cached DOM, and titles come from the workspace's item
 * cache when a title is forced there. Problems and link checks come from ItemLinks, and link
 * targets are resolved through the node's own findNodeByUri. Sub items are found by scanning the
 * DOM for an id, and each one reads its forced title again every time it is asked.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML file of a workspace. Its content problem is a malformed XML; its other problems are the
 * links to items that do not exist.
 */
public class Item implements IItem, IItemDef {
  /**
   * This node is the only state kept, so an Item never goes stale when the content changes; every
   * read goes back to the node.
   */
  protected final IWspSrc fSrcNode;

  public Item(IWspSrc pSrcNode) {
    fSrcNode = pSrcNode;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fSrcNode.getWorkspace();
  }

  @Override
  public IWspSrc getSrcNode() {
    return fSrcNode;
  }

  @Override
  public String getSrcUri() {
    return fSrcNode.getSrcUri();
  }

  @Override
  public String getSrcRef() {
    // The reference is whatever SrcFeatureIds gives for the node, so an item with an id is
    // referenced by it rather than by its URI.
    return SrcFeatureIds.getRefUri(fSrcNode);
  }

  /** The root element, null when the content is no well-formed XML. */
  protected Element xRoot() {
    try {
      // Any exception from the cached DOM, a parse error included, is turned into null, so callers
      // cannot tell a malformed item from an empty one here.
      SrcFeatureCachedObjects.CachedDom vDom = SrcFeatureCachedObjects.getCachedDom(fSrcNode, false);
      return vDom != null ? ((Document) vDom.getCache()).getDocumentElement() : null;
    } catch (Exception e) {
      return null;
    }
  }

  protected XItemCache xCache() {
    // The workspace caches items by URI; null means nothing is cached, and then no forced title
    // applies.
    return getWorkspace().getCachedItems().get(getSrcUri());
  }

  /** The text of the first child element "title" of pElt, "" when none. */
  protected static String xTitleOf(Element pElt) {
    // Only direct children are checked, in document order, and the first one named title wins;
    // deeper title elements are ignored.
    for (Node vChild = pElt != null ? pElt.getFirstChild() : null; vChild != null; vChild = vChild.getNextSibling()) {
      if (vChild instanceof Element && "title".equals(vChild.getLocalName())) return vChild.getTextContent().trim();
    }
    return "";
  }

  @Override
  public String getTitle() {
    XItemCache vCache = xCache();
    String vForced = vCache != null ? vCache.getForcedTitle() : null;
    // A forced title wins even when it is empty, since only null falls back to the XML.
    return vForced != null ? vForced : xTitleOf(xRoot());
  }

  @Override
  public String getXmlIdRoot() {
    Element vRoot = xRoot();
    // hasAttribute is needed because getAttribute returns an empty string when the attribute is
    // absent, and this method must return null then.
    return vRoot != null && vRoot.hasAttribute("id") ? vRoot.getAttribute("id") : null;
  }

  @Override
  public ISubItem getSubItemById(String pId) {
    Element vRoot = xRoot();
    if (vRoot == null) return null;
    // The wildcard lists every descendant element in document order, but not the root itself,
    // whose id getXmlIdRoot gives.
    org.w3c.dom.NodeList vAll = vRoot.getElementsByTagNameNS("*", "*");
    for (int i = 0; i < vAll.getLength(); i++) {
      Element vElt = (Element) vAll.item(i);
      // pId must not be null; the first element carrying that id wins.
      if (pId.equals(vElt.getAttribute("id"))) {
        return new ISubItem() {
          public String getId() {
            return pId;
          }

          public String getTitle() {
            // The forced title is looked up on each call, not when the sub item is made.
            XItemCache vCache = xCache();
            String vForced = vCache != null ? vCache.getForcedSubItemTitle(pId) : null;
            return vForced != null ? vForced : xTitleOf(vElt);
          }
        };
      }
    }
    return null;
  }

  protected ItemLinks readLinks() {
    try {
      // The empty URI is the workspace root, which ItemLinks needs to resolve id references.
      // Checked exceptions are wrapped unchecked because the problem methods declare none.
      return ItemLinks.read(fSrcNode, fSrcNode.findNodeByUri(""));
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public Iterator<IItemProblem> getContentProblems() {
    return xProblems(false);
  }

  @Override
  public Iterator<IItemProblem> getAllProblems() {
    return xProblems(true);
  }

  protected Iterator<IItemProblem> xProblems(boolean pWithLinks) {
    List<IItemProblem> vProblems = new ArrayList<>();
    ItemLinks vLinks = readLinks();
    // A malformed item gives one error with the parse message as details. Its link list is then
    // empty, so no link problems follow.
    if (vLinks.fError != null) {
      vProblems.add(new ItemProblem(IItemProblem.EItemProblemType.ERROR, "xmlMalformed", "The XML is not well formed.", vLinks.fError));
    }
    if (pWithLinks) {
      for (ItemLinks.Link vLink : vLinks.fLinks) {
        // A reference that resolves to nothing counts as broken, and so does a node whose content
        // status is negative. The raw reference goes in the details.
        ISrcNode vDest = vLink.fUriDest != null ? fSrcNode.findNodeByUri(vLink.fUriDest) : null;
        if (vDest == null || vDest.getContentStatus() < 0) {
          vProblems.add(new ItemProblem(IItemProblem.EItemProblemType.ERROR, "linkBroken", "Link '" + vLink.fName + "' to a missing item.", vLink.fRef));
        }
      }
    }
    return vProblems.iterator();
  }

  @Override
  public IItemType getItemType() {
    return ItemTypeXml.SINGLETON;
  }

  /** The items keep no attributes beside their content. */
  @Override
  public int countAttrs() {
    return 0;
  }

  @Override
  public Iterator<IItemAttr> getAttrs() {
    return Collections.emptyIterator();
  }
}
