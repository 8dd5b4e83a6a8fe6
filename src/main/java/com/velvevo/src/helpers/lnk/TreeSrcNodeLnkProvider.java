package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tree made of nodes of other trees, each placed (with its descendants) at a URI of its own:
 * the leaves. A URI is occupied when a leaf is at it, above it or below it.
 */
public class TreeSrcNodeLnkProvider {
  protected final Map<String, ISrcNode> fLeaves = new LinkedHashMap<>();

  public void addLeaf(String pUri, ISrcNode pNode) {
    fLeaves.put(pUri, pNode);
  }

  public boolean isUriOccupied(String pUri) {
    for (String vUri : fLeaves.keySet()) {
      if (SrcFeatureUris.isAncestorOrSameUri(vUri, pUri) || SrcFeatureUris.isAncestor(pUri, vUri)) return true;
    }
    return false;
  }

  /** The leaves by their URI in this tree, in the order they were added. */
  public Map<String, ISrcNode> getLeaves() {
    return Collections.unmodifiableMap(fLeaves);
  }
}
