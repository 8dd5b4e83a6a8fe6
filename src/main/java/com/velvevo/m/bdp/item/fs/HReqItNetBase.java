package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHReqItNetBase;

import eu.velvevo.wsp.item.LinkNameFilter;

/**
 * A link network request.
 */
public class HReqItNetBase implements IHReqItNetBase {
  public int fDir = 1;
  public LinkNameFilter fFilter;
  /** Ascending: only the links to the item itself, not to its sub items. */
  public boolean fAscFromItemOnly;

  @Override
  public void setFilters(int pDir, LinkNameFilter pFilter) {
    fDir = pDir;
    fFilter = pFilter;
  }

  public boolean acceptName(String pName) {
    return fFilter == null || fFilter.accept(pName);
  }
}
