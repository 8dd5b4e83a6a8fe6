package com.velvevo.m.bdp.facet.skinresolver

import com.velvevo.m.bdp.facet.IFacetCache
import com.velvevo.src.ISrcNode
import eu.velvevo.wsp.item.IWspSrc

/**
 * An action of the skin resolver on the files of a resolved skin (pTo), for the item pSrcItem.
 */
interface ISRAction {
  @Throws(Exception::class)
  fun execute(pTo: ISrcNode, pSrcItem: IWspSrc, pIdSubItem: String?, pFacetCache: IFacetCache)
}
