package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemAttr;
import eu.velvevo.wsp.item.IItemProblem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An XML file of a workspace. Its content problem is a malformed XML; its other problems are the
 * links to items that do not exist.
 */
public class Item implements IItem {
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

  protected ItemLinks readLinks() {
    try {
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
    if (vLinks.fError != null) {
      vProblems.add(new ItemProblem(IItemProblem.EItemProblemType.ERROR, "xmlMalformed", "The XML is not well formed.", vLinks.fError));
    }
    if (pWithLinks) {
      for (ItemLinks.Link vLink : vLinks.fLinks) {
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
