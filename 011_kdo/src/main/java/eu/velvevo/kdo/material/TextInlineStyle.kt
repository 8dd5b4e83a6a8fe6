package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextInlineStyle<M : IMeta, I : ITextInline>(parent: IMaterial, node: Element?) : TextTagSetMeta<M, I>(parent, node), ITextInline {
  abstract val role: String
  override val tag = "sc:inlineStyle"

  /**
   * An empty style counts as unfilled, as does one with no filled child.
   */
  override fun isFilled() = any { it.isFilled() }

  /**
   * Unchecked cast to I; a child added under another ITextInline type only fails where it is used.
   */
  operator fun remove(index: Int) = removeAt(index) as I
  override fun removeAt(index: Int) = super.removeAt(index) as ITextInline
}
