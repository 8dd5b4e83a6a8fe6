package eu.velvevo.core.service.transform;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.service.SvcBase;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.ITransformMgr;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformMgr;

/**
 * The transform service of a universe (code "transform", see {@link SvcTransform}): the transform
 * manager of the trees of its workspaces, with the transforms of the program ("img2img").
 */
public class SvcTransformMgr extends SvcBase implements ITransformMgr {
  protected final TransformMgr fMgr = new TransformMgr();

  public ISrcNode transform(ISrcNode pNode, TfmParams pParams, boolean pUseCache) throws Exception {
    return fMgr.transform(pNode, pParams, pUseCache);
  }

  public ITransform getTransform(TfmParams pParams) {
    return fMgr.getTransform(pParams);
  }
}
