package eu.velvevo.wsp.item.impl;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import com.velvevo.m.bdp.facet.Facet;
import com.velvevo.m.bdp.module.rename.HModuleRenameXml;
import com.velvevo.m.bdp.module.rename.IHModuleRename;
import com.velvevo.m.bdp.module.save.IHModuleSave;

import eu.velvevo.facet.export.FacetExportRes;
import eu.velvevo.wsp.objecttype.IItemType;

/**
 * The type of the XML items: parsed content whose "refUri" attributes are renamed by
 * HModuleRenameXml; its facet "export" is FacetExportRes.
 */
public class ItemTypeXml implements IItemType {
  public static final ItemTypeXml SINGLETON = new ItemTypeXml();
  public static final String FACET_export = "export";

  protected final Facet fFacetExport = new FacetExportRes(this, FACET_export);

  /** The builders of the objects read from the items (material roots of a model...), by aspect. */
  protected final Map<ISrcAspectDef<?>, Function<ISrcNode, Object>> fObjectBuilders = new ConcurrentHashMap<>();

  /** Declares how the object of the aspect pDefinition (an ICachedObjectAspect) is read from an item. */
  public void setObjectBuilder(ISrcAspectDef<ICachedObjectAspect> pDefinition, Function<ISrcNode, Object> pBuilder) {
    fObjectBuilders.put(pDefinition, pBuilder);
  }

  /** The aspect that reads the object of pDefinition from pItem, null when no builder is declared. */
  public ICachedObjectAspect getObjectAspect(ISrcAspectDef<?> pDefinition, ISrcNode pItem) {
    Function<ISrcNode, Object> vBuilder = fObjectBuilders.get(pDefinition);
    return vBuilder == null ? null : pContent -> vBuilder.apply((ISrcNode) pContent);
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

  @Override
  public Facet getFacet(String pCdModule) {
    return FACET_export.equals(pCdModule) ? fFacetExport : null;
  }
}
