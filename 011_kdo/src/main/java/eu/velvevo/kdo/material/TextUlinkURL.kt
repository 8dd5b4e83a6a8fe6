package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextUlinkURL<M : IMeta, I : ITextInline>(parent: IMaterial, node: Element?) : TextTagSetMeta<M, I>(parent, node), ITextInline {
	override val tag: String get() = "sc:uLink"
	abstract val role: String
	/**
	 * url is ignored here, so a link with a url but no filled child is not filled.
	 */
	override val isFilled:Boolean  get() {for (i in this) if (i.isFilled) return true; return false }
	fun remove(index: Int): I = removeAt(index) as I
	/**
	 * Not read from the node; it stays null until it is assigned.
	 */
	var url: String? = null
}
