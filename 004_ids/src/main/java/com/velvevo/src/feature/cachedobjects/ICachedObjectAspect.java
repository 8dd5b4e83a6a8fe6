package com.velvevo.src.feature.cachedobjects;

/**
 * The aspect of a node that builds an object from its content (a parsed model, a material root...).
 */
public interface ICachedObjectAspect {

  /** The object built from the current content; pReload builds it again even when one is kept. */
  Object getObject(boolean pReload) throws Exception;
}
