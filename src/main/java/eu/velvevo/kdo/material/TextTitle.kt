/*
 * Abstract ITextBlock bound to the sc:title tag, with a tag set typed by ITextInline I.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextTitle<I : ITextInline>(parent: IMaterial, node: Element?) : TextTagSet<I>(parent, node), ITextBlock {
	override val tag: String get() = "sc:title"
}
