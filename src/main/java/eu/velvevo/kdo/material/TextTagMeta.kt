/*
 * Text tag whose only child is an optional metadata object; it always reports filled, and
 * traversals see meta or nothing.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextTagMeta<M : IMeta>(parent: IMaterial, node: Element?) : Material(parent, node), ITextTag {
  var meta: M? = null

  override fun isFilled() = true
  override fun ofChildren(cb: (IMaterial) -> Unit) { meta?.let { cb(it) } }
  override fun <T> inChildren(cb: (IMaterial) -> T?): T? {
    // Returns the callback result for meta, or null when meta is absent.
    meta?.let { cb(it)?.let { return it } }
    return null
  }
}
