package eu.velvevo.wsp.repos.hooks;

import eu.velvevo.wsp.item.IItem;

/**
 * Hook of a workspace called when an item is updated, before the update is told to the listeners.
 */
public interface IUpdateItemHook {

  /** What updated the item. */
  enum UpdateOrigin {
    contentUpdate, fieldsUpdate
  }

  void onBeforeUpdateItem(IItem pItem, UpdateOrigin pOrigin);
}
