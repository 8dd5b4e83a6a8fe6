package com.velvevo.m.ge.context;

import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.agt.impl.CtxAdapterAgtInputs;
import eu.velvevo.core.dialog.Context;
import eu.velvevo.core.dialog.IContext;

/**
 * The context of a generation working on agents: its code, its inputs and the agent provider,
 * under the universe and user of the context it comes from.
 */
public class ContextAgtGen extends Context {
  protected IContext fParent;
  protected String fContextCode;
  protected CtxAdapterAgtInputs fAgtDatas;
  protected ICtxAdapterAgtProvider fAgtProvider;

  public ContextAgtGen(IContext pParent) {
    fParent = pParent;
    if (pParent != null) {
      fUniverse = pParent.getUniverse();
      fContextUser = pParent.getContextUser();
    }
  }

  public void setContextCode(String pContextCode) {
    fContextCode = pContextCode;
  }

  public void setAgtDatas(CtxAdapterAgtInputs pAgtDatas) {
    fAgtDatas = pAgtDatas;
  }

  public void setAgtProvider(ICtxAdapterAgtProvider pAgtProvider) {
    fAgtProvider = pAgtProvider;
  }
}
