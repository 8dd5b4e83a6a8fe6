package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextItemizedList<M : IMeta, LI : TextListItem<*, *>>(parent: IMaterial, node: Element?) : TextList<M, LI>(parent, node), ITextBlock {
  override val tag = "sc:itemizedList"

  /**
   * The cast to LI is unchecked; the override below narrows only to TextListItem.
   */
  operator fun remove(index: Int) = removeAt(index) as LI
  override fun removeAt(index: Int) = super.removeAt(index) as TextListItem<*, *>
}
