package com.velvevo.src.aspect;

/**
 * An object with optional aspects, each known by its definition.
 */
public interface ISrcAspectable {

  /** The aspect, or null when this object does not have it. */
  <T> T getAspect(ISrcAspectDef<T> pDefinition);
}
