package com.velvevo.m.bdp.module.save;

import eu.velvevo.wsp.item.IItem;

/**
 * Saves the contents of a type of item.
 */
public interface IHModuleSave {

  /** True when the stream at pResPath of the item (""  for its main content) is not one this type knows. */
  boolean isUnknownStream(IItem pItem, String pResPath) throws Exception;
}
