/*
 * Text tag that pairs optional metadata with a reference, passing the element's sc:refUri
 * attribute and the allowed classes to MaterialRefUri.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

/**
 * With a null node, the safe call passes a null reference URI on as well.
 */
abstract class TextTagMetaRefItem<M : IMeta, R : IContent>(parent: IMaterial, node: Element?, allowed: Array<out Class<out IMaterial>>)
  : MaterialRefUri<R>(parent, node, node?.getAttribute("sc:refUri"), allowed), ITextTag {
  var meta: M? = null

  /**
   * Overrides parent with the constructor argument, so this property reads as that argument here.
   */
  override val parent = parent

  override fun isFilled() = true
  override fun ofChildren(cb: (IMaterial) -> Unit) { meta?.let { cb(it) } }
  override fun <T> inChildren(cb: (IMaterial) -> T?): T? {
    meta?.let { cb(it)?.let { return it } }
    return null
  }
}
