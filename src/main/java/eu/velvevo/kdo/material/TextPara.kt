/*
 * Abstract paragraph block, tagged sc:para, holding inline children and metadata; removal defers
 * unchanged to the superclass.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextPara<M : IMeta, I : ITextInline>(parent: IMaterial, node: Element?) : TextTagSetMeta<M, I>(parent, node), ITextBlock {
  override val tag = "sc:para"

  override fun removeAt(index: Int) = super.removeAt(index)
}
