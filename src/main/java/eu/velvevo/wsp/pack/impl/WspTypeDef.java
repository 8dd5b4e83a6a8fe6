/*
 * Wraps a pack's full type description and ties it to the pack that defines it. The key, language,
 * version, title and URI are all read from fFull. Options are not stored: findOptions asks the
 * pack's manager for those matching this key, language and version, and getWspTypeFull copies them
 * into fFull on each call.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.pack.IWspTypeDef;
import eu.velvevo.wsp.repos.wsptype.WspOptionFull;
import eu.velvevo.wsp.repos.wsptype.WspTypeFull;

import java.util.ArrayList;
import java.util.List;

/**
 * A workspace type defined by a pack, over its full description.
 */
public class WspTypeDef implements IWspTypeDef {
  /**
   * Also the route to the pack manager that findOptions uses.
   */
  protected final Pack fPack;
  protected final WspTypeFull fFull;

  public WspTypeDef(Pack pPack, WspTypeFull pFull) {
    fPack = pPack;
    fFull = pFull;
  }

  @Override
  public String getUri() {
    return fFull.getUri();
  }

  @Override
  public String getKey() {
    return fFull.getKey();
  }

  @Override
  public String getLang() {
    return fFull.getLang();
  }

  @Override
  public ScVersion getVersion() {
    return fFull.getVersion();
  }

  @Override
  public String getTitle() {
    return fFull.getTitle();
  }

  @Override
  public boolean isOption() {
    return false;
  }

  @Override
  public IPack getPack() {
    return fPack;
  }

  @Override
  public List<IWspOptionDef> findOptions() {
    return fPack.fPackMgr.findWspOptionDefForParent(getKey(), getLang(), getVersion());
  }

  /** The description, with the options that the installed packs give for this type. */
  @Override
  public synchronized WspTypeFull getWspTypeFull() {
    // Rebuilds the options on each call, so packs installed or removed since the last call show
    // up. Because it mutates fFull and each option's description, the method is synchronized.
    List<WspOptionFull> vOptions = new ArrayList<>();
    for (IWspOptionDef vOption : findOptions()) {
      WspOptionFull vFull = (WspOptionFull) vOption.getWspTypeFull();
      vFull.setParent(fFull);
      vOptions.add(vFull);
    }
    // Replaces the options rather than appending to them, so repeated calls give the same list and
    // an empty lookup clears them.
    fFull.setOptions(vOptions);
    return fFull;
  }
}
