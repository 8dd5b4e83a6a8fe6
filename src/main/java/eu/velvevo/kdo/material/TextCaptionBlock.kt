/*
 * Abstract inline-holding text block tagged sc:captionBlock; TextExtBlock keeps one as its
 * caption.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextCaptionBlock<I : ITextInline>(parent: IMaterial, node: Element?)
  : TextTagSet<I>(parent, node), ITextBlock {
  override val tag
    get() = "sc:captionBlock"
}
