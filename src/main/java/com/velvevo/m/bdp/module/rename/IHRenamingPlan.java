package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;

/**
 * A plan giving new references for the references held by the contents renamed with it.
 */
public interface IHRenamingPlan {

  /** The new reference for pOldRefUri (a URI or id, with its fragment), pOldRefUri when unchanged. */
  String getNewRefUri(String pOldRefUri);

  boolean isInPlan(String pRefUri);

  /** The node whose content is being renamed. */
  void setTargetSrc(ISrcNode pTargetSrc);

  /** The form of a reference read in the target's content that getNewRefUri receives. */
  String resolveRefToRename(String pRef);
}
