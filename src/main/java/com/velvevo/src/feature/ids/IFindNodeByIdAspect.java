package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Finds a node by its source id ("id:...").
 */
public interface IFindNodeByIdAspect {

  ISrcAspectDef<IFindNodeByIdAspect> TYPE = new SrcAspectDef<>(IFindNodeByIdAspect.class);

  ISrcNode findNodeById(String pSrcId);
}
