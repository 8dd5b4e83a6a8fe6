package com.velvevo.src.feature.copymove;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Moves a node within its tree, keeping what is stored beside it (ids...).
 */
public interface ISrcMoveAspect {

  ISrcAspectDef<ISrcMoveAspect> TYPE = new SrcAspectDef<>(ISrcMoveAspect.class);

  /** Moves the node to pTargetUri and returns the moved node. */
  ISrcNode moveTo(String pTargetUri) throws Exception;
}
