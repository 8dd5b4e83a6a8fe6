/*
 * Abstract text block over inline children of type I, tagged sc:caption.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextCaption<I : ITextInline>(parent: IMaterial, node: Element?)
  : TextTagSet<I>(parent, node), ITextBlock {
  override val tag
    get() = "sc:caption"
}
