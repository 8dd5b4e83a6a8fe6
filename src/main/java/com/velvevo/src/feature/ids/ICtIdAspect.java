package com.velvevo.src.feature.ids;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * The physical id ("ctid:...") of a container.
 */
public interface ICtIdAspect {

  ISrcAspectDef<ICtIdAspect> TYPE = new SrcAspectDef<>(ICtIdAspect.class);

  String getSrcCtId();
}
