/*
 * Abstract row block, tagged sc:row, holding cells and metadata; each concrete subclass must
 * supply its own role string.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextRow<M : IMeta, B : TextCell<*, *>>(parent: IMaterial, node: Element?) : TextTagSetMeta<M, B>(parent, node), ITextBlock {
  override val tag = "sc:row"
  abstract val role: String

  override fun removeAt(index: Int) = super.removeAt(index)
}
