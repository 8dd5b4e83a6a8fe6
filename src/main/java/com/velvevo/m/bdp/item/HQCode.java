package com.velvevo.m.bdp.item;

import com.velvevo.src.feature.uris.SrcFeatureUris;

/**
 * Codes of the items: the code of an item is the last segment of its URI.
 */
public class HQCode {

  /** "/a/b.xml" gives "b.xml". */
  public static String hGetCodeFromUri(String pUri) {
    return SrcFeatureUris.extractLeafNameFromUri(pUri);
  }
}
