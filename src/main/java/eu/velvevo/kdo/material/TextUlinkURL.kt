/*
 * Inline link with the sc:uLink tag, an optional url and a role each subclass supplies.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextUlinkURL<M : IMeta, I : ITextInline>(parent: IMaterial, node: Element?) : TextTagSetMeta<M, I>(parent, node), ITextInline {
	override val tag: String get() = "sc:uLink"
	abstract val role: String
	/**
	 * Filled only through a filled child; a url alone does not count.
	 */
	override fun isFilled():Boolean {for (i in this) if (i.isFilled()) return true; return false }
	var url: String? = null
}
