package com.velvevo.src.feature.paths;

/**
 * Paths and URIs of sources.
 */
public class SrcFeaturePaths {

  /** The URI with the fragment after '#', the URI alone when the fragment is null or empty. */
  public static String appendFragment(String pUri, String pFragment) {
    return pFragment == null || pFragment.isEmpty() ? pUri : pUri + '#' + pFragment;
  }
}
