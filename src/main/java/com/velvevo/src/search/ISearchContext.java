package com.velvevo.src.search;

/**
 * The state of one run of a compiled search request.
 */
public interface ISearchContext {
}
