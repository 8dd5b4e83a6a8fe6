/*
 * A block-level text set tagged sc:member, with inline children and optional meta; removeAt simply
 * delegates to the superclass.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

open class TextMember<M : IMeta, I : ITextInline>(override val parent: IMaterial, node: Element?) : TextTagSetMeta<M, I>(parent, node), ITextBlock {
  override val tag = "sc:member"

  override fun removeAt(index: Int) = super.removeAt(index)
}
