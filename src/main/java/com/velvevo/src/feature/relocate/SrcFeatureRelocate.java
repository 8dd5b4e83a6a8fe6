package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.ISrcMoveAspect;
import com.velvevo.src.feature.ids.IFindNodeByCtIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

/**
 * Makes a node the root of a tree of its own: the node gets URI "" and its descendants URIs below
 * it.
 */
public class SrcFeatureRelocate {

  /** A tree rooted at pNode. */
  public static ISrcNode relocateAsRoot(ISrcNode pNode) {
    return new RelocateRootWrapper(pNode);
  }

  public static class RelocateRootWrapper extends SrcNodeWrapper implements IRelocateAsSubTreeAspect {
    /** The URI, in the sub source, of the root of this tree. */
    protected final String fSubSrcRootUri;
    protected final String fUri;

    public RelocateRootWrapper(ISrcNode pSubSource) {
      this(pSubSource, pSubSource.getSrcUri(), "");
    }

    public RelocateRootWrapper(ISrcNode pSubSource, String pSubSrcRootUri, String pUri) {
      super(pSubSource);
      fSubSrcRootUri = pSubSrcRootUri;
      fUri = pUri;
    }

    /** The URI in this tree of a URI of the sub source, null when out of this tree. */
    protected String xSubUri2Uri(String pSubUri) {
      if (pSubUri.equals(fSubSrcRootUri)) return "";
      if (pSubUri.startsWith(fSubSrcRootUri) && pSubUri.charAt(fSubSrcRootUri.length()) == '/') return pSubUri.substring(fSubSrcRootUri.length());
      return null;
    }

    @Override
    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
      String vUri = xSubUri2Uri(pSubSource.getSrcUri());
      return vUri != null ? new RelocateRootWrapper(pSubSource, fSubSrcRootUri, vUri) : null;
    }

    protected ISrcNode xCreateSrcNode(ISrcNode pSubSource, String pUri) {
      return new RelocateRootWrapper(pSubSource, fSubSrcRootUri, pUri);
    }

    /** The root of this tree, as a new tree rooted at this node. */
    public ISrcNode relocateAsRoot() {
      return new RelocateRootWrapper(getSubSrcNode());
    }

    @Override
    protected Object getAspectForThis(ISrcAspectDef pDefinition) {
      if (pDefinition == IRelocateAsSubTreeAspect.TYPE) return this;
      return super.getAspectForThis(pDefinition);
    }

    /** Aspects that would give URIs of the sub source stay hidden. */
    @Override
    protected boolean isAspectFromSubSourceAllowed(ISrcAspectDef pDefinition) {
      return pDefinition != IFindNodeByIdAspect.TYPE && pDefinition != IFindNodeByCtIdAspect.TYPE && pDefinition != IFindUriByIdAspect.TYPE
          && pDefinition != ISrcMoveAspect.TYPE && pDefinition != IRelocateAsSubTreeAspect.TYPE;
    }

    @Override
    public String getSrcUri() {
      return fUri;
    }

    @Override
    public ISrcNode findNodeByUri(String pUri) {
      if (pUri == null) return null;
      ISrcNode vNode = fSubSrcContent.findNodeByUri(fSubSrcRootUri + pUri);
      return vNode != null ? xCreateSrcNode(vNode, pUri) : null;
    }

    @Override
    public ISrcNode findNodeChild(String pChildName) {
      ISrcNode vNode = fSubSrcContent.findNodeChild(pChildName);
      return vNode != null ? xCreateSrcNode(vNode, fUri + '/' + pChildName) : null;
    }
  }
}
