/*
 * Abstract block tagged sc:extBlock, built on TextTagMetaRefItem, with an optional caption that
 * both child traversals reach first.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextExtBlock<M : IMeta, R : IContent>(parent: IMaterial, node: Element?, allowed: Array<Class<out IMaterial>>)
  : TextTagMetaRefItem<M, R>(parent, node, allowed), ITextBlock {

  abstract val role: String
  override val tag: String
    get() = "sc:extBlock"

  var caption: TextCaptionBlock<ITextInline>? = null

  // The caption is visited before the other children.
  override fun <T> inChildren(cb: (sender: IMaterial) -> T?): T? {
    // A non-null result from the caption ends the search before the inherited children are tried.
    caption?.let { cb(it)?.let { found -> return found } }
    return super.inChildren(cb)
  }

  override fun ofChildren(cb: (sender: IMaterial) -> Unit) {
    // A null caption is skipped; otherwise cb sees it first.
    caption?.let { cb(it) }
    super.ofChildren(cb)
  }
}
