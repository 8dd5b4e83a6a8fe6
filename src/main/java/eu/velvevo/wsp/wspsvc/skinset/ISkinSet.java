package eu.velvevo.wsp.wspsvc.skinset;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.ge.generator.ISkin;

/**
 * A set of skins, one per generator class, declared by a workspace type or option or brought by a pack.
 */
public interface ISkinSet {

  String getSkinSetCode();

  int getSkinSetVersion();

  String getTitle(String pLang);

  boolean isHiddenByDefault();

  /** Null when the set is not filtered. */
  String getFilter();

  /** The skin of this set for a generator class in the workspace; null when the set has none. */
  ISkin getSkin(IHWorkspace pWsp, String pSkinClass);

  /** The workspace uri of the icon of the set, null when none. */
  String getIconRefUri();
}
