package eu.velvevo.src.transform;

import com.velvevo.src.ISrcNode;

/**
 * Runs the transforms of source nodes.
 */
public interface ITransformMgr {

  /** The transformed node, null when the transform gives nothing. */
  ISrcNode transform(ISrcNode pNode, TfmParams pParams, boolean pUseCache) throws Exception;

  /** The transform these parameters name, null when there is none. */
  ITransform getTransform(TfmParams pParams);
}
