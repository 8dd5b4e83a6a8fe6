/*
 * A part whose body is held directly as a value, with no reference to resolve.
 */
package eu.velvevo.kdo.material

import eu.velvevo.kdo.doer.DoCtx
import org.w3c.dom.Element

abstract class PartInt<M : IMeta, C : IMaterial, P : IComposition>(
  override val tag: String,
  override val parent: P,
  elt: Element?
) : Material(parent, elt), IPart {
  override var meta: M? = null
  override var partBody: C? = null
  /**
   * The context is ignored; the result is only the assigned body, null until one is set.
   */
  override fun partBody(c: DoCtx): C? = partBody
  override val isExternalized: Boolean get() = false
  override fun <T> inChildren(cb: (IMaterial) -> T?): T? = super<IPart>.inChildren(cb)
  override fun ofChildren(cb: (IMaterial) -> Unit) = super<IPart>.ofChildren(cb)
}
