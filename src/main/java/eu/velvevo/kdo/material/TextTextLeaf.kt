/*
 * Abstract ITextInline node bound to the sc:textLeaf tag, typed by metadata M, with subclasses
 * supplying a role.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextTextLeaf<M : IMeta>(parent: IMaterial, node: Element?) : TextTagSetMeta<M, TextChars>(parent, node), ITextInline {
	override val tag: String get() = "sc:textLeaf"
	abstract val role: String
}
