/*
 * Content built from parts plus optional meta.
 */
package eu.velvevo.kdo.material

interface IComposition : IContent {
  fun ofParts(cb: (IPart) -> Unit)
  fun <T> inParts(cb: (IPart) -> T?): T?
  val meta: IMeta? get() = null

  override fun ofChildren(cb: (IMaterial) -> Unit) {
    meta?.also(cb)
    ofParts(cb)
  }
  /**
   * Meta is tried first; no meta, or a null result from it, falls through to the parts.
   */
  override fun <T> inChildren(cb: (IMaterial) -> T?): T? = meta?.let(cb) ?: inParts(cb)
}
