/*
 * Models a part inside a composition with two optional children, meta and body. Child iteration
 * visits meta first and then the body, and stops at the first non-null callback result.
 */
package eu.velvevo.kdo.material

import eu.velvevo.kdo.doer.DoCtx

interface IPart : IMaterial {

  override val parent : IComposition

  val meta : IMeta?

  val isExternalized: Boolean

  /**
   * Child iteration uses this property, not the DoCtx overload.
   */
  val partBody : IMaterial?
  fun partBody(c : DoCtx) : IMaterial?

  override fun <T> inChildren(cb: (IMaterial)->T?) : T? {
    if(meta != null) {
      val i = cb(meta!!);
      if(i!=null) return i
    }
    if(partBody != null) {
      val i = cb(partBody!!);
      if(i!=null) return i
    }
    return null
  }

  override fun ofChildren(cb: (IMaterial)->Unit) {
    if(meta != null) cb(meta!!);
    if(partBody != null) cb(partBody!!);
  }
}
