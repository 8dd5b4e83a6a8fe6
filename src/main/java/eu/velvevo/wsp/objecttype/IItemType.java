package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.module.save.IHModuleSave;

/**
 * A type of items.
 */
public interface IItemType extends IObjectType.IObjectTypeInternal {

  /** 1: the content is kept as bytes; 2: the content is parsed (XML) and may hold references. */
  int getItemContentStatus();

  IHModuleSave getModuleSave();

  /** The class loader of the code of the items of this type (their models and doers). */
  ClassLoader getClassLoader();

  /** The module of this code (as "system.xul"), null when none. */
  com.velvevo.m.bdp.module.HModule getModule(String pCdModule);
}
