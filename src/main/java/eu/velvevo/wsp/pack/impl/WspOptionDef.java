/*
 * Describes a workspace option that a pack contributes. It is a type definition whose full
 * description is a WspOptionFull, plus the key, language and version range of the parent type it
 * attaches to. The parent fields are stored as given and only read back.
 */
package eu.velvevo.wsp.pack.impl;

import eu.velvevo.commons.initapp.ScVersion;
import eu.velvevo.wsp.pack.IWspOptionDef;
import eu.velvevo.wsp.repos.wsptype.WspOptionFull;
import eu.velvevo.wsp.repos.wsptype.WspTypeFull;

import java.util.List;

/**
 * A workspace option defined by a pack, for a parent type within a version range.
 */
public class WspOptionDef extends WspTypeDef implements IWspOptionDef {
  protected final String fParentKey;
  protected final String fParentLang;
  protected final ScVersion fParentMaxVersion;
  protected final ScVersion fParentMinVersion;

  /**
   * pFull becomes the base's fFull, so getUri, getKey, getVersion and the other getters read the
   * option's own description.
   */
  public WspOptionDef(Pack pPack, WspOptionFull pFull, String pParentKey, String pParentLang, ScVersion pParentMaxVersion, ScVersion pParentMinVersion) {
    super(pPack, pFull);
    fParentKey = pParentKey;
    fParentLang = pParentLang;
    fParentMaxVersion = pParentMaxVersion;
    fParentMinVersion = pParentMinVersion;
  }

  @Override
  public boolean isOption() {
    return true;
  }

  @Override
  public String getParentKey() {
    return fParentKey;
  }

  @Override
  public String getParentLang() {
    return fParentLang;
  }

  @Override
  public ScVersion getParentMaxVersion() {
    return fParentMaxVersion;
  }

  @Override
  public ScVersion getParentMinVersion() {
    return fParentMinVersion;
  }

  /**
   * An option has no options of its own, so the pack manager is not queried.
   */
  @Override
  public List<IWspOptionDef> findOptions() {
    return List.of();
  }

  /**
   * Returns the description as is, unlike the base, which rebuilds its option list on each call.
   * WspTypeDef casts this result to WspOptionFull.
   */
  @Override
  public WspTypeFull getWspTypeFull() {
    return fFull;
  }
}
