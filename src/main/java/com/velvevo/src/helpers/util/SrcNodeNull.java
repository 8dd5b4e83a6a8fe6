package com.velvevo.src.helpers.util;

/**
 * A node that holds nothing: no content, no children; writing to it fails.
 */
public class SrcNodeNull extends SrcNodeConflict {

  public SrcNodeNull() {
    super("");
  }
}
