package eu.velvevo.wsp.module.bsbinding;

import com.velvevo.m.bdp.item.IHWorkspace;

/**
 * Bindings of a generation to a base of sources: a workspace and a URI in it.
 */
public interface IModuleBsBinding {

  interface IBsBinding {
    IHWorkspace getBsWsp();

    String getBsUri();
  }
}
