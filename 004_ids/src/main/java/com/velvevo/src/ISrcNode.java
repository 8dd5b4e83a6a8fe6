package com.velvevo.src;

/**
 * A node of the source tree.
 */
public interface ISrcNode {

  String getSrcUri();
}
