package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.src.transform.TfmParams;

/**
 * Rewrites the references held by the contents of a type of item.
 */
public interface IHModuleRename {

  /**
   * The content of pSrc with its references given by pPlan, read as references of pTargetSrc;
   * null when this module does not rename that content.
   */
  IByteStream applyRenamingPlanOnStream(IHRenamingPlan pPlan, ISrcNode pSrc, TfmParams pParams, ISrcNode pTargetSrc) throws Exception;
}
