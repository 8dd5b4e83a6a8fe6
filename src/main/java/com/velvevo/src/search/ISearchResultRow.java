package com.velvevo.src.search;

import com.velvevo.src.ISrcNode;

/**
 * A node found by a search.
 */
public interface ISearchResultRow {

  ISrcNode getSrcNode();
}
