/*
 * Content made of exactly one paragraph; the filled check and both traversals delegate to it, so
 * para must be assigned before any of them is called.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextMonoPara<I : ITextInline>(parent: IMaterial, node: Element?) : Material(parent, node), IContent {
  lateinit var para: TextPara<INone, I>

  fun isFilled() = para.isFilled()

  /**
   * Lets callers test assignment first, because reading para before it is assigned throws
   * UninitializedPropertyAccessException.
   */
  fun isParaInited() = ::para.isInitialized

  override fun ofChildren(cb: (IMaterial) -> Unit) { cb(para) }

  override fun <T> inChildren(cb: (IMaterial) -> T?): T? {
    cb(para)?.let { return it }
    return null
  }
}
