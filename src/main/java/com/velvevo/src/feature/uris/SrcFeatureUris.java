package com.velvevo.src.feature.uris;

/**
 * Helpers on the URIs of the source tree ("" for the root, "/a/b" below it).
 */
public class SrcFeatureUris {

  /** True when pAncestor is a strict ancestor of pUri. */
  public static boolean isAncestor(String pAncestor, String pUri) {
    if (pAncestor == null || pUri == null || pUri.length() <= pAncestor.length()) return false;
    return pUri.startsWith(pAncestor) && pUri.charAt(pAncestor.length()) == '/';
  }

  public static boolean isAncestorOrSameUri(String pAncestor, String pUri) {
    return pAncestor != null && (pAncestor.equals(pUri) || isAncestor(pAncestor, pUri));
  }

  /** "/a/b" gives "/a", "/a" gives "". */
  public static String extractParentFromUri(String pUri) {
    int vIdx = pUri.lastIndexOf('/');
    return vIdx <= 0 ? "" : pUri.substring(0, vIdx);
  }

  /** "/a/b" gives "b". */
  public static String extractLeafNameFromUri(String pUri) {
    return pUri.substring(pUri.lastIndexOf('/') + 1);
  }
}
