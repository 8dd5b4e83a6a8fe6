package com.velvevo.src.feature.transform;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transforms of nodes (e.g. an image resized), done by the transform manager of the tree.
 */
public class SrcFeatureTransform {

  public static final ISrcAspectDef<ITransformMgr> TRANSFORMMGR_ASPECT = new SrcAspectDef<>(ITransformMgr.class);

  /** The transformed node, null when the transform gives nothing. Throws when it can not be done. */
  public static ISrcNode transformAsNode(ISrcNode pNode, TfmParams pParams, boolean pUseCache) throws Exception {
    return getTransformMgr(pNode).transform(pNode, pParams, pUseCache);
  }

  /** The transform manager of the tree of pContent. Throws when there is none. */
  public static ITransformMgr getTransformMgr(ISrcContent pContent) {
    ITransformMgr vMgr = pContent.getAspect(TRANSFORMMGR_ASPECT);
    if (vMgr == null) throw new ScException("No transform manager for " + (pContent instanceof ISrcNode ? ((ISrcNode) pContent).getSrcUri() : pContent));
    return vMgr;
  }

  /** The transformed content of a file node (cached by the manager). Throws when it gives nothing. */
  public static TransformedContent transformContent(ISrcContent pContent, TfmParams pParams) throws Exception {
    ISrcNode vNode = (ISrcNode) pContent;
    ISrcNode vResult = getTransformMgr(vNode).transform(vNode, pParams, true);
    if (vResult == null) throw new ScException("Transform '" + pParams + "' gives nothing for " + vNode.getSrcUri());
    return new TransformedContent(vResult);
  }

  /** A transformed content, to read or to copy into a stream. */
  public static class TransformedContent {
    protected final ISrcNode fNode;

    public TransformedContent(ISrcNode pNode) {
      fNode = pNode;
    }

    public ISrcNode getNode() {
      return fNode;
    }

    public InputStream getInputStream(boolean pEnsureBuffered) throws Exception {
      return fNode.newInputStream(pEnsureBuffered);
    }

    /** Copies the content into pOut, which stays open. */
    public void writeIn(OutputStream pOut) throws Exception {
      try (InputStream vIn = fNode.newInputStream(false)) {
        vIn.transferTo(pOut);
      }
    }
  }
}
