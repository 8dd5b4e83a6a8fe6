/*
 * Content made of a set of text blocks; it is filled when any block is.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextMultiPara<B : ITextBlock>(parent: IMaterial, node: Element?) : MaterialSet<B>(parent, node), IContent {
  fun isFilled() = any { it.isFilled() }

  /**
   * A null tag is a no-op and is never added.
   */
  fun addTag(tag: B?) { if (tag != null) add(tag) }
  override fun removeAt(index: Int) = super.removeAt(index)
}
