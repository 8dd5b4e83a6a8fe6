package eu.velvevo.wsp.item.impl;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.m.bdp.module.rename.HModuleRenameXml;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;

import eu.velvevo.facet.export.FacetExportRes;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type of the XML items: parsed content whose "refUri" attributes are renamed by
 * HModuleRenameXml; its facet "export" is FacetExportRes.
 */
public class ItemTypeXml implements IItemType {
  public static final ItemTypeXml SINGLETON = new ItemTypeXml();
  public static final String FACET_export = "export";

  protected final Facet fFacetExport = new FacetExportRes(this, FACET_export);

  /** The aspects that read objects from the items (the material root of a model...), by definition. */
  protected final Map<ISrcAspectDef<?>, ICachedObjectAspect> fObjectAspects = new ConcurrentHashMap<>();

  /** Declares the aspect (as the loader of a model) that reads the object of pDefinition from the items. */
  public void setObjectAspect(ISrcAspectDef<ICachedObjectAspect> pDefinition, ICachedObjectAspect pAspect) {
    fObjectAspects.put(pDefinition, pAspect);
  }

  /** The aspect that reads the object of pDefinition from the items, null when none is declared. */
  public ICachedObjectAspect getObjectAspect(ISrcAspectDef<?> pDefinition) {
    return fObjectAspects.get(pDefinition);
  }

  @Override
  public int getItemContentStatus() {
    return 2;
  }

  @Override
  public IHModuleRename getModuleRename() {
    return HModuleRenameXml.SINGLETON;
  }

  @Override
  public IHModuleSave getModuleSave() {
    return (pItem, pResPath) -> !pResPath.isEmpty();
  }

  /** The code of these items is the server's own. */
  @Override
  public ClassLoader getClassLoader() {
    return ItemTypeXml.class.getClassLoader();
  }

  /** "system.xul": the model of the XML items is "xml". */
  protected final com.velvevo.m.bdp.module.xul.HModuleXul fModuleXul = new com.velvevo.m.bdp.module.xul.HModuleXul(this, "xml");

  @Override
  public com.velvevo.m.bdp.module.HModule getModule(String pCdModule) {
    return com.velvevo.m.bdp.module.xul.HModuleXul.CDMODULE.equals(pCdModule) ? fModuleXul : null;
  }

  @Override
  public Facet getFacet(String pCdModule) {
    return FACET_export.equals(pCdModule) ? fFacetExport : null;
  }

  /** Shared by all workspaces. */
  @Override
  public com.velvevo.m.bdp.item.IHWorkspace getWorkspace() {
    return null;
  }

  @Override
  public void addCompilProblem(eu.velvevo.wsp.item.IItemProblem pProblem) {
    eu.velvevo.commons.log.LogMgr.publishException("Item type xml: " + pProblem.getProblemMessage());
  }
}
