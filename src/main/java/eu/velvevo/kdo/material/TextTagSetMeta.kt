/*
 * Adds an optional meta child to a tag set; traversals visit meta before the set's own children.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextTagSetMeta<M : IMeta, T : ITextTag>(parent: IMaterial, node: Element?) : TextTagSet<T>(parent, node), ITextTag {
	var meta: M? = null
	override fun isFilled():Boolean {for (i in this) if (i.isFilled()) return true; return false }
	/**
	 * A null meta, or a null result from it, falls through to the inherited search.
	 */
	override fun <T> inChildren(cb: (IMaterial) -> T?): T? = meta?.let{cb(it)} ?: super.inChildren(cb)
	override fun ofChildren(cb: (IMaterial) -> Unit) {
		meta?.let(cb)
		super.ofChildren(cb)
	}
}
