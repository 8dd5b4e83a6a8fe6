package com.velvevo.m.bdp.facet;

import com.velvevo.src.ISrcNode;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * A facet of the objects of a type: another view of an item (its export...), given by a module
 * of the type.
 */
public abstract class Facet {
  protected final IObjectType.IObjectTypeInternal fType;
  protected final String fCdModule;
  protected final Object fConfig;

  public Facet(IObjectType.IObjectTypeInternal pType, String pCdModule, Object pConfig) {
    fType = pType;
    fCdModule = pCdModule;
    fConfig = pConfig;
  }

  public IObjectType.IObjectTypeInternal getType() {
    return fType;
  }

  public String getCdModule() {
    return fCdModule;
  }

  /** The facet of the item pSrcItem (of its sub item pIdSubItem when not null). */
  public abstract ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception;
}
