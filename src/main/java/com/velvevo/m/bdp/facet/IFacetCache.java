package com.velvevo.m.bdp.facet;

/**
 * The cache of the facets built for an item, handed to the steps that build them.
 */
public interface IFacetCache {
}
