package eu.velvevo.wsp.objecttype;

import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.m.bdp.module.rename.IHModuleRename;

/**
 * A type of the objects of a workspace, with its modules and facets.
 */
public interface IObjectType {

  /** The module renaming the references of the contents of this type, null when none. */
  IHModuleRename getModuleRename();

  /** The facet of code pCdModule, null when this type has none. */
  Facet getFacet(String pCdModule);

  /** The type as seen by its modules and facets. */
  interface IObjectTypeInternal extends IObjectType {
    /** The workspace this type belongs to, null for a type shared by all workspaces. */
    com.velvevo.m.bdp.item.IHWorkspace getWorkspace();

    /** Records a problem found while compiling this type (a module badly declared...). */
    void addCompilProblem(eu.velvevo.wsp.item.IItemProblem pProblem);
  }
}
