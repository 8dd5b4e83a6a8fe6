package com.velvevo.m.bdp.module.rename;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import java.util.HashMap;
import java.util.Map;

/**
 * A plan made of entries: an old URI and the node it now is. An entry of an item out of the tree
 * ("/~air/&lt;id value&gt;.ext") also answers the old id ("id:&lt;id value&gt;"). The new reference is the
 * node's id when the target is id aware, else its URI; references without entry are kept. The
 * references are given as they are read (see resolveRefToRename).
 */
public class HRenamingPlanSet extends HRenamingPlan {
  public static final String AIR_PREFIX = "/~air/";

  protected final ISrcServer fOldIdResolver;
  protected final boolean fTargetIdAware;
  protected final Map<String, ISrcNode> fEntries = new HashMap<>();

  public HRenamingPlanSet(ISrcServer pOldIdResolver, boolean pTargetIdAware, Object pOptions) {
    fOldIdResolver = pOldIdResolver;
    fTargetIdAware = pTargetIdAware;
  }

  public void addRenamingEntry(String pOldSrcUri, ISrcNode pNewNode) {
    fEntries.put(pOldSrcUri, pNewNode);
    if (pOldSrcUri.startsWith(AIR_PREFIX)) {
      String vName = SrcFeatureUris.extractLeafNameFromUri(pOldSrcUri);
      int vDot = vName.lastIndexOf('.');
      fEntries.put(SrcFeatureIds.buildSrcIdFromIdValue(vDot > 0 ? vName.substring(0, vDot) : vName), pNewNode);
    }
  }

  @Override
  public String resolveRefToRename(String pRef) {
    return pRef;
  }

  @Override
  public String getNewRefUri(String pOldRefUri) {
    String vFrag = SrcFeaturePaths.extractFragment(pOldRefUri);
    ISrcNode vNode = fEntries.get(SrcFeaturePaths.extractPathWithoutFragment(pOldRefUri, vFrag));
    if (vNode == null) return pOldRefUri;
    String vNew = fTargetIdAware ? SrcFeatureIds.getOrCreateSrcId(vNode) : null;
    return SrcFeaturePaths.appendFragment(vNew != null ? vNew : vNode.getSrcUri(), vFrag);
  }

  @Override
  public boolean isInPlan(String pRefUri) {
    return fEntries.containsKey(pRefUri);
  }
}
