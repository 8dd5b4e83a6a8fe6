package com.velvevo.m.bdp.module;

import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Base of the modules of an object type: a part of the type's behaviour, known by its code.
 */
public abstract class HModule {
  protected IObjectType.IObjectTypeInternal fType;
  protected String fCdModule;

  public HModule(IObjectType.IObjectTypeInternal pType, String pCdModule) {
    fType = pType;
    fCdModule = pCdModule;
  }

  public IObjectType.IObjectTypeInternal getObjectType() {
    return fType;
  }

  public String getCdModule() {
    return fCdModule;
  }
}
