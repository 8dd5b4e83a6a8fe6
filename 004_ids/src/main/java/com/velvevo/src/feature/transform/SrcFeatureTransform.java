package com.velvevo.src.feature.transform;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;

/**
 * Transforms of nodes (e.g. an image resized), done by the transform manager of the tree.
 */
public class SrcFeatureTransform {

  public static final ISrcAspectDef<ITransformMgr> TRANSFORMMGR_ASPECT = new SrcAspectDef<>(ITransformMgr.class);

  /** The transformed node, null when the transform gives nothing. Throws when it can not be done. */
  public static ISrcNode transformAsNode(ISrcNode pNode, TfmParams pParams, boolean pUseCache) throws Exception {
    ITransformMgr vMgr = pNode.getAspect(TRANSFORMMGR_ASPECT);
    if (vMgr == null) throw new ScException("No transform manager for " + pNode.getSrcUri());
    return vMgr.transform(pNode, pParams, pUseCache);
  }
}
