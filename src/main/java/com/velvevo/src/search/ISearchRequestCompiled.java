package com.velvevo.src.search;

import com.velvevo.src.ISrcNode;

/**
 * A search request ready to be run on the nodes of a tree.
 */
public interface ISearchRequestCompiled {

  ISearchContext newContext();

  boolean match(ISrcNode pNode, ISearchContext pContext) throws Exception;
}
