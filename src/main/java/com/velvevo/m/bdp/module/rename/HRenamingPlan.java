package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

/**
 * Base of the renaming plans. The references read in a content are given to getNewRefUri as
 * absolute URIs (relative ones resolved from the target's folder) or ids.
 */
public abstract class HRenamingPlan implements IHRenamingPlan {
  protected ISrcNode fTargetSrc;

  @Override
  public void setTargetSrc(ISrcNode pTargetSrc) {
    fTargetSrc = pTargetSrc;
  }

  @Override
  public String resolveRefToRename(String pRef) {
    if (SrcFeatureIds.isSrcId(pRef) || SrcFeaturePaths.isPathAbsolute(pRef) || fTargetSrc == null) return pRef;
    return SrcFeaturePaths.resolvePath2Uri(pRef, fTargetSrc.getSrcUri(), true);
  }

  @Override
  public abstract String getNewRefUri(String pOldRefUri);

  @Override
  public abstract boolean isInPlan(String pRefUri);
}
