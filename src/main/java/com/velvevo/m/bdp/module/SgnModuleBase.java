package com.velvevo.m.bdp.module;

import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Base of the modules of a workspace's type: its type, its code and the pattern of the
 * signatures it applies to.
 */
public abstract class SgnModuleBase implements ISgnModule {
  protected IObjectType.IObjectTypeInternal fType;
  protected String fCodeModule;
  protected String fRegExpSgn;

  public SgnModuleBase(IObjectType.IObjectTypeInternal pType, String pCdModule, String pRegExpSgn) {
    fType = pType;
    fCodeModule = pCdModule;
    fRegExpSgn = pRegExpSgn;
  }

  public IObjectType.IObjectTypeInternal getType() {
    return fType;
  }

  @Override
  public String hGetCodeModule() {
    return fCodeModule;
  }

  @Override
  public void wRemove() {
  }
}
