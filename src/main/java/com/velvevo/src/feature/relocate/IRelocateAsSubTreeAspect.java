package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * A node that is the root of a tree relocated from a sub tree of another source.
 */
public interface IRelocateAsSubTreeAspect {

  ISrcAspectDef<IRelocateAsSubTreeAspect> TYPE = new SrcAspectDef<>(IRelocateAsSubTreeAspect.class);

  /** The node of the other source at the root of this tree. */
  ISrcNode getSubSrcNode();
}
