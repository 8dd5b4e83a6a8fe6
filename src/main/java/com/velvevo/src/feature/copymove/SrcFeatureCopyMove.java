package com.velvevo.src.feature.copymove;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.ScException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies and moves nodes. A copy is a new container: ids are not copied.
 */
public class SrcFeatureCopyMove {

  /** Copies pFrom (a file or a whole folder) to pTo, which must not exist. */
  public static ISrcNode copyTo(ISrcNode pFrom, ISrcNode pTo) throws Exception {
    checkTarget(pFrom, pTo);
    xCopy(pFrom, pTo);
    return pTo;
  }

  /** Moves pFrom to pTo, which must not exist. */
  public static ISrcNode moveTo(ISrcNode pFrom, ISrcNode pTo) throws Exception {
    checkTarget(pFrom, pTo);
    ISrcMoveAspect vMove = pFrom.getAspect(ISrcMoveAspect.TYPE);
    if (vMove != null) return vMove.moveTo(pTo.getSrcUri());
    xCopy(pFrom, pTo);
    pFrom.removeSrc();
    return pTo;
  }

  protected static void checkTarget(ISrcNode pFrom, ISrcNode pTo) {
    if (pFrom.getContentStatus() < 0) throw new ScException("Source not found: " + pFrom.getSrcUri());
    if (pTo == null) throw new ScException("Target out of the tree");
    if (pTo.getContentStatus() >= 0) throw new ScException("Target already exists: " + pTo.getSrcUri());
    if (SrcFeatureUris.isAncestorOrSameUri(pFrom.getSrcUri(), pTo.getSrcUri())) throw new ScException("Target inside the source: " + pTo.getSrcUri());
  }

  protected static void xCopy(ISrcNode pFrom, ISrcNode pTo) throws Exception {
    if (pFrom.getContentStatus() == ISrcNode.STATUS_FOLDER) {
      pTo.createAsFolder();
      for (ISrcNode vCh : pFrom.listChildrenNodes(null)) {
        xCopy(vCh, pTo.findNodeChild(vCh.getContentName()));
      }
    } else {
      try (InputStream vIn = pFrom.newInputStream(false); OutputStream vOut = pTo.newOutputStream(false)) {
        StreamUtils.write(vIn, vOut);
      }
    }
  }
}
