/*
 * Shows a part of an item at its own URI, itemUri#sid, over the item's node, whose content and
 * other aspects it keeps. Asked for ISubItemSrc.TYPE, the node answers with itself.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.wsp.item.ISubItemSrc;

/**
 * A part of an item (an element with an id), reached as "itemUri#sid". Its content is the item's.
 */
public class SrcNodeSubItem extends SrcNodeWrapper implements ISubItemSrc {
  protected final String fSid;

  public SrcNodeSubItem(ISrcNode pItemSrc, String pSid) {
    super(pItemSrc);
    fSid = pSid;
  }

  @Override
  public String getSid() {
    return fSid;
  }

  @Override
  public ISrcNode getItemSrc() {
    return fSubSrcContent;
  }

  @Override
  public String getSrcUri() {
    return fSubSrcContent.getSrcUri() + "#" + fSid;
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
    // Children are returned unwrapped, so going below a sub item leaves the sub item view.
    return pSubSource;
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    if (pDefinition == ISubItemSrc.TYPE) return this;
    return super.getAspectForThis(pDefinition);
  }
}
