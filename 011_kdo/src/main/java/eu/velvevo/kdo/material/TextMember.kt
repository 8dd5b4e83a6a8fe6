package eu.velvevo.kdo.material

import org.w3c.dom.Element

open class TextMember<M : IMeta, I : ITextInline>(parent: IMaterial, node: Element?) : TextTagSetMeta<M, I>(parent, node), ITextBlock {
  override val tag = "sc:member"

  operator fun remove(index: Int) = removeAt(index) as I
  override fun removeAt(index: Int) = super.removeAt(index) as ITextInline
}
