/*
 * A part whose body may be set locally, or else reached by resolving the reference held in the
 * element's sc:refUri attribute against a context.
 */
package eu.velvevo.kdo.material

import eu.velvevo.kdo.doer.DoCtx
import org.w3c.dom.Element

abstract class PartDep<M : IMeta, C : IMaterial, P : IComposition>(
  override val tag: String,
  override val parent: P,
  elt: Element?,
  allowed: Array<Class<out IMaterial>>
) : MaterialRefUri<C>(parent, elt, elt?.getAttribute("sc:refUri"), allowed), IPart {
  override var meta: M? = null
  override var partBody: C? = null

  /**
   * The locally set body wins; only when it is null is the reference target resolved in the given
   * context.
   */
  override fun partBody(c: DoCtx): C? = partBody ?: target(c)
  /**
   * True whenever no local body is set, even if the reference would resolve.
   */
  override val isExternalized: Boolean get() = partBody == null
  /**
   * Child traversal comes from IPart, not from the reference base class.
   */
  override fun <T> inChildren(cb: (IMaterial) -> T?): T? = super<IPart>.inChildren(cb)
  override fun ofChildren(cb: (IMaterial) -> Unit) = super<IPart>.ofChildren(cb)
}
