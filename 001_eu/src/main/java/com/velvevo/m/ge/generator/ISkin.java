package com.velvevo.m.ge.generator;

/**
 * A skin of a generator: a named variant of its publication.
 */
public interface ISkin {

  String getCode();
}
