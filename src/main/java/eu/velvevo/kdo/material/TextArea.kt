/*
 * Abstract text block stored as an "sc:area" element, holding child blocks of type B, so areas can
 * nest; subclasses supply the role.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextArea<B : ITextBlock>(
  parent: IMaterial, node: Element?
): TextTagSet<B>(parent, node), ITextBlock {
  override val tag: String get() = "sc:area"

  abstract val role: String

  override fun removeAt(index: Int): B = super.removeAt(index)
}
