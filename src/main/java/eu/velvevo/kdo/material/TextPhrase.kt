/*
 * Abstract inline element tagged sc:phrase; each subclass supplies its role, and the inline
 * children come from TextTagSetMeta.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextPhrase<M : IMeta, I : ITextInline>(parent: IMaterial, node: Element?) : TextTagSetMeta<M, I>(parent, node), ITextInline {
  override val tag = "sc:phrase"
  abstract val role: String

  /**
   * Filled only when at least one child is filled; an empty phrase is not filled.
   */
  override fun isFilled() = any { it.isFilled() }

  override fun removeAt(index: Int) = super.removeAt(index)
}
