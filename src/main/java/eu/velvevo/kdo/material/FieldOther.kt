/*
 * Field that wraps one content body, which is its only child in both traversals.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class FieldOther<T: IContent>(override val tag: String, parent: IMaterial, node: Element?) : Material(parent, node), IField {
  /**
   * Must be assigned before any traversal, or reading it throws, so check isInited first.
   */
  lateinit var fieldBody: T
  val isInited: Boolean get() = ::fieldBody.isInitialized

  override fun <R> inChildren(cb: (IMaterial) -> R?): R? {
    cb(fieldBody)?.also { return it }
    return null
  }

  override fun ofChildren(cb: (IMaterial) -> Unit) {
    cb(fieldBody)
  }
}
