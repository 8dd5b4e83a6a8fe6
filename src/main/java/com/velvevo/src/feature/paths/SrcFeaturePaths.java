package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Finds source nodes by path; builds and resolves relative paths and fragments of references.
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

  /** The fragment of a reference ("a.xml#s1" gives "s1"), null when none. */
  public static String extractFragment(String pRef) {
    int vHash = pRef.indexOf('#');
    return vHash >= 0 ? pRef.substring(vHash + 1) : null;
  }

  /** The reference without its fragment pFragment. */
  public static String extractPathWithoutFragment(String pRef, String pFragment) {
    return pFragment == null ? pRef : pRef.substring(0, pRef.length() - pFragment.length() - 1);
  }

  /** pUri with "#pFragment" when the fragment is not null. */
  public static String appendFragment(String pUri, String pFragment) {
    return pFragment == null || pUri == null ? pUri : pUri + '#' + pFragment;
  }

  public static boolean isPathAbsolute(String pPath) {
    return pPath.startsWith("/");
  }

  /**
   * The URI of a path (with its fragment) read from the node pFromUri: relative to the node's
   * folder when pFromIsFile, else to the node itself.
   */
  public static String resolvePath2Uri(String pPath, String pFromUri, boolean pFromIsFile) {
    String vFrag = extractFragment(pPath);
    String vPath = extractPathWithoutFragment(pPath, vFrag);
    StringBuilder vUri = new StringBuilder(isPathAbsolute(vPath) ? "" : pFromIsFile ? SrcFeatureUris.extractParentFromUri(pFromUri) : pFromUri);
    for (String vSeg : vPath.split("/")) {
      if (vSeg.isEmpty() || vSeg.equals(".")) continue;
      if (vSeg.equals("..")) vUri.setLength(Math.max(0, vUri.lastIndexOf("/")));
      else vUri.append('/').append(vSeg);
    }
    return appendFragment(vUri.toString(), vFrag);
  }

  /**
   * The relative path that leads from pFromUri (from its folder when pFromIsFile) to pToUri (a
   * fragment kept): from "/a/b.xml" to "/a/c/d.xml" gives "c/d.xml", to "/e.xml" gives "../e.xml".
   */
  public static String buildRelativePathBetween2Uri(String pFromUri, boolean pFromIsFile, String pToUri) {
    String vFrag = extractFragment(pToUri);
    String vTo = extractPathWithoutFragment(pToUri, vFrag);
    String vFrom = pFromIsFile ? SrcFeatureUris.extractParentFromUri(pFromUri) : pFromUri;
    String[] vFromSegs = vFrom.isEmpty() ? new String[0] : vFrom.substring(1).split("/");
    String[] vToSegs = vTo.isEmpty() ? new String[0] : vTo.substring(1).split("/");
    int vCommon = 0;
    while (vCommon < vFromSegs.length && vCommon < vToSegs.length - 1 && vFromSegs[vCommon].equals(vToSegs[vCommon])) vCommon++;
    StringBuilder vPath = new StringBuilder();
    for (int i = vCommon; i < vFromSegs.length; i++) vPath.append("../");
    for (int i = vCommon; i < vToSegs.length; i++) vPath.append(vToSegs[i]).append(i < vToSegs.length - 1 ? "/" : "");
    return appendFragment(vPath.toString(), vFrag);
  }
}
