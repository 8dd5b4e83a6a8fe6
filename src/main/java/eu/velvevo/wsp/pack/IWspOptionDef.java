package eu.velvevo.wsp.pack;

import eu.velvevo.commons.initapp.ScVersion;

/**
 * A workspace option defined by a pack, for the versions of a parent type.
 */
public interface IWspOptionDef extends IWspTypeDef {

  String getParentKey();

  String getParentLang();

  ScVersion getParentMaxVersion();

  ScVersion getParentMinVersion();
}
