package com.velvevo.src.feature.ids;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Finds the URI of a container by its source id ("id:...").
 */
public interface IFindUriByIdAspect {

  ISrcAspectDef<IFindUriByIdAspect> TYPE = new SrcAspectDef<>(IFindUriByIdAspect.class);

  String findUriById(String pSrcId);
}
