package com.velvevo.m.ge.generator;

/**
 * A skin of a generator: a named variant of its publication.
 */
public interface ISkin {

  String getCode();

  /** A skin replaces another of the same code only when its priority is not lower. */
  int getPriority();
}
