/*
 * A null or empty refUri gives a null target; otherwise DoCtx resolves it and the result is
 * filtered by allowed.
 */
package eu.velvevo.kdo.material

import eu.velvevo.kdo.doer.DoCtx

interface IMaterialRefUri<S: IMaterial> {
  val refUri: String?
  val allowed : Array<out Class<out IMaterial>>?
  fun target(c: DoCtx): S? = refUri?.takeIf { it.isNotEmpty() }?.let { c.resolveRefUri(it)?.multiCast<S>(allowed) }
}
