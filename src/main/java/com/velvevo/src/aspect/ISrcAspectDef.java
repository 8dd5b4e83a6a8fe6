package com.velvevo.src.aspect;

/**
 * The definition of an aspect giving a T. Definitions are compared by identity.
 */
public interface ISrcAspectDef<T> {

  Class<?> getAspectClass();

  /** True for an aspect that reads the content of the node. */
  default boolean canReadContent() {
    return false;
  }
}
