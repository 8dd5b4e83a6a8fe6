package eu.velvevo.wsp.repos.hooks;

import com.velvevo.m.bdp.item.fs.XItemCache;

import eu.velvevo.wsp.item.IItem;

/**
 * Hook of a workspace called before the item kept in its cache changes: pItemCache is the entry
 * (null when the item was not kept yet: written, read or loaded with the workspace) and pNewValues
 * the item as it is now.
 */
public interface IChangeItemCache {
  void onBeforeChangeItemCache(XItemCache pItemCache, IItem pNewValues);

  void onBeforeRemoveItemCache(XItemCache pItemCache, IItem pFailedValues);
}
