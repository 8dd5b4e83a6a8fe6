package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Resolves paths from a node in a way of its own (names mapped...).
 */
public interface IPathResolverAspect {

  ISrcAspectDef<IPathResolverAspect> TYPE = new SrcAspectDef<>(IPathResolverAspect.class);

  ISrcNode resolvePath(String pPath);
}
