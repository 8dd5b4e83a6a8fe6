/*
 * Abstract itemized-list block, tagged sc:itemizedList, whose entries are list items and whose
 * removal defers to the superclass.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextItemizedList<M : IMeta, LI : TextListItem<*, *>>(parent: IMaterial, node: Element?) : TextList<M, LI>(parent, node), ITextBlock {
  override val tag = "sc:itemizedList"

  override fun removeAt(index: Int) = super.removeAt(index)
}
