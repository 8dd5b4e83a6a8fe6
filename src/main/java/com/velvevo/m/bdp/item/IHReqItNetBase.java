package com.velvevo.m.bdp.item;

import eu.velvevo.wsp.item.LinkNameFilter;

/**
 * A request for the link network of items: the direction and the link names kept.
 */
public interface IHReqItNetBase {

  /** pDir 1: the links an item has; -1: the links other items have to it. pFilter null keeps all. */
  void setFilters(int pDir, LinkNameFilter pFilter);
}
