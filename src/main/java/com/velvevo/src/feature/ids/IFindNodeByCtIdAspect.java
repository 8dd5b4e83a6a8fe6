package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Finds a node by its physical id ("ctid:...").
 */
public interface IFindNodeByCtIdAspect {

  ISrcAspectDef<IFindNodeByCtIdAspect> TYPE = new SrcAspectDef<>(IFindNodeByCtIdAspect.class);

  ISrcNode findNodeByCtId(String pSrcCtId);
}
