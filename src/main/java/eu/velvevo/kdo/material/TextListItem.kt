/*
 * Abstract list-item block, tagged sc:listItem, holding text blocks plus metadata, with removal
 * passed unchanged to the superclass.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextListItem<M : IMeta, B : ITextBlock>(parent: IMaterial, node: Element?) : TextTagSetMeta<M, B>(parent, node), ITextBlock {
  override val tag = "sc:listItem"

  override fun removeAt(index: Int) = super.removeAt(index)
}
