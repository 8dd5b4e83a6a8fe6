package eu.velvevo.wsp.module.bsbinding;

import com.velvevo.m.bdp.item.IHWorkspace;

/**
 * A binding to the sources under a URI of a workspace.
 */
public class BsBinding implements IModuleBsBinding.IBsBinding {
  protected IHWorkspace fBsWsp;
  protected String fBsUri;

  public BsBinding(IHWorkspace pBsWsp, String pBsUri) {
    fBsWsp = pBsWsp;
    fBsUri = pBsUri;
  }

  @Override
  public IHWorkspace getBsWsp() {
    return fBsWsp;
  }

  @Override
  public String getBsUri() {
    return fBsUri;
  }
}
