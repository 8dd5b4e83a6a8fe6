package eu.velvevo.wsp.pack;

import eu.velvevo.wsp.repos.wsptype.IWspTypeRef;
import eu.velvevo.wsp.repos.wsptype.WspTypeFull;

import java.util.List;

/**
 * A workspace type (or option) defined by a pack.
 */
public interface IWspTypeDef extends IWspTypeRef {

  IPack getPack();

  /** The options of the packs that apply to this type. */
  List<IWspOptionDef> findOptions();

  /** The full description of the type. */
  WspTypeFull getWspTypeFull();
}
