/*
 * Tree node of material with a DOM node, a tag, child traversal and ids derived from its root.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Node

interface IMaterial {
  val parent : IMaterial?
  val node : Node?
  val tag : String
  fun ofChildren(cb: (IMaterial) -> Unit)
  fun <T> inChildren(cb: (IMaterial) -> T?) : T?

  val root : IMaterialRoot
  /**
   * The root's global id, then '!', then the same text that localId builds through mkLocalId.
   */
  val globalId : String get() {
    val sb = StringBuilder()
    sb.append(this.root.globalId).append('!')
    mkLocalId(this, sb)
    return sb.toString()
  }
  val localId : String get() {
    val sb = StringBuilder()
    mkLocalId(this, sb)
    return sb.toString()
  }
}
