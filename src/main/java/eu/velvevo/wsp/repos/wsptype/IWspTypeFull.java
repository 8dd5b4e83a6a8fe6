package eu.velvevo.wsp.repos.wsptype;

import com.velvevo.src.system.ISrcSystem;

import eu.velvevo.wsp.res.IResMgrHolder;

import java.util.List;
import java.util.Map;

/**
 * The full description of a workspace type: its title and description, its system spaces (the
 * resources its workspaces are built on), its properties and its options.
 */
public interface IWspTypeFull extends IWspTypeInst, IResMgrHolder {

  /** True when the type is not known by the resource manager. */
  boolean isUnknown();

  /** Adds the properties of the type and of its options to pProps (a new map when null). */
  Map<String, Object> fillWspDefProperties(Map<String, Object> pProps);

  ISrcSystem getContentRootSrcSystem();

  @Override
  List<? extends IWspTypeFull> getOptions();
}
