/*
 * Abstract inline element tagged sc:inlineStyle; each subclass supplies its role, and the inline
 * children are held by the inherited TextTagSetMeta.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextInlineStyle<M : IMeta, I : ITextInline>(parent: IMaterial, node: Element?) : TextTagSetMeta<M, I>(parent, node), ITextInline {
  abstract val role: String
  override val tag = "sc:inlineStyle"

  /**
   * Filled only when at least one child is filled; with no children, any yields false.
   */
  override fun isFilled() = any { it.isFilled() }

  override fun removeAt(index: Int) = super.removeAt(index)
}
