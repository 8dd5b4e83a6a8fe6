package eu.velvevo.wsp.service.hints

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcNode
import eu.velvevo.core.hint.IHint

/**
 * Builds hints on an item. Providers register on the workspace ext-point list "hints:providers".
 */
interface IHintsProvider {
  /** Gives each hint of the families of scope (all when null) to addHint. */
  fun buildAllHints(wsp: IHWorkspace, item: ISrcNode, scope: HintsScope, addHint: (IHint) -> IHint)
}
