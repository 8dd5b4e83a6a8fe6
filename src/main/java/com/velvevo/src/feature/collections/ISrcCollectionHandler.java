package com.velvevo.src.feature.collections;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.InputStream;
import java.util.Map;

/**
 * Creates entries of a collection of the tree (e.g. "air": items out of the tree, reached by id).
 */
public interface ISrcCollectionHandler {

  ISrcAspectDef<ISrcCollectionHandler> TYPE = new SrcAspectDef<>(ISrcCollectionHandler.class);

  /**
   * A new entry of the collection pCollection with the content pContent (none when null) and the
   * fields pFields (srcNm: the name it is made from).
   */
  ISrcAspectable createEntry(String pCollection, InputStream pContent, Map<String, Object> pFields) throws Exception;
}
