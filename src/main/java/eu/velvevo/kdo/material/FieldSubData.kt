/*
 * Field whose only child is one meta sub-object. sub must be assigned before either traversal, or
 * reading it throws.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class FieldSubData<R : IMeta>(override val tag: String, parent: IMaterial, node: Element?) : Material(parent, node), IField {
  lateinit var sub: R

  override fun <T> inChildren(cb: (IMaterial) -> T?): T? {
    cb(sub)?.also { return it }
    return null
  }
  override fun ofChildren(cb: (IMaterial) -> Unit) {
    cb(sub)
  }
}
