package com.velvevo.src.feature.fields;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Brackets many updates of a tree: computed fields are updated once, at the end.
 */
public interface IFieldsUpdaterAspect {

  ISrcAspectDef<IFieldsUpdaterAspect> TYPE = new SrcAspectDef<>(IFieldsUpdaterAspect.class);

  /** True while a batch of updates is open. */
  boolean isUpdatesPending();

  void startUpdateFields();

  void endUpdateFields();

  void cancelUpdateFields();
}
