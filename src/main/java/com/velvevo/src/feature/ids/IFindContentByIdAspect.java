package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Finds a container by its source id ("id:...").
 */
public interface IFindContentByIdAspect {

  ISrcAspectDef<IFindContentByIdAspect> TYPE = new SrcAspectDef<>(IFindContentByIdAspect.class);

  ISrcContent findContentById(String pSrcId);
}
