package com.velvevo.src.search;

/**
 * A search request under construction: its main expression says which nodes are searched.
 */
public interface ISearchRequestEditable {

  ISearchRequestEditable setMainExpression(Object pExpression);

  Object getMainExpression();
}
