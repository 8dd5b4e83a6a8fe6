package eu.velvevo.facet.export;

import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IWspSrc;

/**
 * A facet giving the export of an item: the item with its references renamed by a plan.
 */
public interface IFacetExporter {

  ISrcNode exportItem(IHRenamingPlan pRenamingPlan, IWspSrc pSrcItem, TfmParams pTfmParams) throws Exception;
}
