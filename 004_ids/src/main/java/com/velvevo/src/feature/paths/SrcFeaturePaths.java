package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Finds source nodes by path.
 */
public class SrcFeaturePaths {

  /**
   * The node at pPath: from the root of pFrom's tree when it starts with '/', else relative to
   * pFrom, with "." and ".." segments. With pMustExist, a path where nothing is throws.
   */
  public static ISrcNode findNodeByPath(ISrcNode pFrom, String pPath, boolean pMustExist) {
    StringBuilder vUri = new StringBuilder(pPath.startsWith("/") ? "" : pFrom.getSrcUri());
    for (String vSeg : pPath.split("/")) {
      if (vSeg.isEmpty() || vSeg.equals(".")) {
        continue;
      }
      if (vSeg.equals("..")) {
        vUri.setLength(Math.max(0, vUri.lastIndexOf("/")));
      } else {
        vUri.append('/').append(vSeg);
      }
    }
    ISrcNode vNode = pFrom.findNodeByUri(vUri.toString());
    if (pMustExist && (vNode == null || vNode.getContentStatus() == ISrcNode.STATUS_NULL)) {
      throw new ScException("No source at '" + pPath + "'.");
    }
    return vNode;
  }
}
