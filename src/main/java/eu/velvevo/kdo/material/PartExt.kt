/*
 * A part whose body is never stored locally and is reached only by resolving the sc:refUri
 * reference of its element in a context.
 */
package eu.velvevo.kdo.material

import eu.velvevo.kdo.doer.DoCtx
import org.w3c.dom.Element

abstract class PartExt<M : IMeta, C : IMaterial, P : IComposition>(
  override val tag: String,
  override val parent: P,
  elt: Element?,
  allowed: Array<Class<out IMaterial>>
) : MaterialRefUri<C>(parent, elt, elt?.getAttribute("sc:refUri"), allowed), IPart {
  override var meta: M? = null
  /**
   * Always null here, so callers must use partBody(c) to reach the body.
   */
  override val partBody:C? get() = null
  override fun partBody(c: DoCtx): C? = target(c)
  override val isExternalized: Boolean get() = true
  /**
   * Child traversal comes from IPart rather than the reference base class.
   */
  override fun <T> inChildren(cb: (IMaterial) -> T?): T? = super<IPart>.inChildren(cb)
  override fun ofChildren(cb: (IMaterial) -> Unit) = super<IPart>.ofChildren(cb)
}
