/*
 * Text tag holding an ordered set of child tags; it is filled when any child is.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextTagSet<T : ITextTag>(parent: IMaterial, node: Element?) : MaterialSet<T>(parent, node), ITextTag {
  override fun isFilled() = any { it.isFilled() }

  /**
   * A null tag is ignored, so optional tags can be passed without a check.
   */
  fun addTag(tag: T?) { if (tag != null) add(tag) }
  override fun removeAt(index: Int) = super.removeAt(index)
}
