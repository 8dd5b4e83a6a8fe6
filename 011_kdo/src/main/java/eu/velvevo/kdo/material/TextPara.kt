package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextPara<M : IMeta, I : ITextInline>(parent: IMaterial, node: Element?) : TextTagSetMeta<M, I>(parent, node), ITextBlock {
  override val tag = "sc:para"

  /**
   * Unchecked cast to I; removeAt narrows only to ITextInline.
   */
  operator fun remove(index: Int) = removeAt(index) as I
  override fun removeAt(index: Int) = super.removeAt(index) as ITextInline
}
