package com.velvevo.m.bdp.item.fs;

import eu.velvevo.wsp.item.IItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a workspace keeps of an item between its changes: the item as last read and the titles that
 * services forced on it and on its sub-items (by id), which win over the titles read in the content.
 */
public class XItemCache {
  protected volatile IItem fItem;
  protected volatile String fForcedTitle;
  protected final Map<String, String> fForcedSubTitles = new ConcurrentHashMap<>();

  public XItemCache(IItem pItem) {
    fItem = pItem;
  }

  public IItem getItem() {
    return fItem;
  }

  public void setItem(IItem pItem) {
    fItem = pItem;
  }

  /** Forces the title of the item (when pTitle is not null) and those of the sub-items given. */
  public void forceAsyncTitles(String pTitle, Map<String, String> pSubItemTitles) {
    if (pTitle != null) fForcedTitle = pTitle;
    if (pSubItemTitles != null) fForcedSubTitles.putAll(pSubItemTitles);
  }

  public String getForcedTitle() {
    return fForcedTitle;
  }

  public String getForcedSubItemTitle(String pId) {
    return fForcedSubTitles.get(pId);
  }
}
