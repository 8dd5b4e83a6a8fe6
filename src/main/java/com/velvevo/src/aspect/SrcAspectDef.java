package com.velvevo.src.aspect;

/**
 * An aspect definition. readContent() marks an aspect that reads the content and
 * setRightsToCheck the rights a caller needs on the node to get it.
 */
public class SrcAspectDef<T> implements ISrcAspectDef<T> {
  protected final Class<?> fAspectClass;
  protected boolean fReadContent;
  protected int fRightsToCheck;

  public SrcAspectDef(Class<T> pAspectClass) {
    fAspectClass = pAspectClass;
  }

  @Override
  public Class<?> getAspectClass() {
    return fAspectClass;
  }

  public SrcAspectDef<T> readContent() {
    fReadContent = true;
    return this;
  }

  public SrcAspectDef<T> setRightsToCheck(int pRights) {
    fRightsToCheck = pRights;
    return this;
  }

  public boolean isReadContent() {
    return fReadContent;
  }

  @Override
  public boolean canReadContent() {
    return fReadContent;
  }

  public int getRightsToCheck() {
    return fRightsToCheck;
  }

  @Override
  public String toString() {
    return "SrcAspectDef(" + fAspectClass.getName() + ")";
  }
}
