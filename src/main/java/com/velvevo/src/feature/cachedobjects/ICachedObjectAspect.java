package com.velvevo.src.feature.cachedobjects;

import com.velvevo.src.ISrcContent;

/**
 * Builds an object from the content of a node (a DOM, a model...), which SrcFeatureCachedObjects
 * keeps until the content changes.
 */
public interface ICachedObjectAspect {

  Object buildObject(ISrcContent pContent) throws Exception;
}
