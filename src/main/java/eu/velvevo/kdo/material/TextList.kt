/*
 * Abstract list block whose optional title is visited before the items held by the inherited set,
 * in both traversals.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextList<M : IMeta, LI : ITextTag>(parent: IMaterial, node: Element?) : TextTagSetMeta<M, LI>(parent, node), ITextBlock {
  abstract val role: String
  var title: TextTitle<ITextInline>? = null

  override fun ofChildren(cb: (IMaterial) -> Unit) {
    title?.apply(cb)
    super.ofChildren(cb)
  }

  override fun <T> inChildren(cb: (IMaterial) -> T?): T? {
    // A non-null result from the title is returned at once, so the items are searched only when
    // the title yields null or is absent.
    title?.let { cb(it)?.let { return it } }
    return super.inChildren(cb)
  }
}
