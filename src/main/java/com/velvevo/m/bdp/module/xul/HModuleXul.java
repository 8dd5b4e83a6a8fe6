package com.velvevo.m.bdp.module.xul;

import com.velvevo.m.bdp.module.HModule;

import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * The module "system.xul" of an item type: the code of the model its items are made with.
 */
public class HModuleXul extends HModule {
  public static final String CDMODULE = "system.xul";

  protected final String fModel;

  public HModuleXul(IObjectType.IObjectTypeInternal pType, String pModel) {
    super(pType, CDMODULE);
    fModel = pModel;
  }

  /** The model code (pItem unused: one model per type). */
  public String hGetModel(Object pItem) {
    return fModel;
  }
}
