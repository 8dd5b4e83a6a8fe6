package com.velvevo.src.feature.ids;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * The source id ("id:...") of a container, created when asked and missing.
 */
public interface IIdAspect {

  ISrcAspectDef<IIdAspect> TYPE = new SrcAspectDef<>(IIdAspect.class);

  String getSrcId(boolean pCreate);
}
