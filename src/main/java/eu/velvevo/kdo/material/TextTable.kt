/*
 * Abstract table block tagged sc:table, built from optional meta and caption plus column and row
 * lists that subclasses provide. Both traversals use the same order: meta, caption, columns, then
 * rows.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextTable<M : IMeta>(parent: IMaterial, node: Element?) : Material(parent, node), ITextBlock {
  override val tag = "sc:table"
  abstract val role: String
  open val caption: TextCaption<ITextInline>? = null
  abstract val cols: MutableList<TextCol<out IMeta>>
  abstract val rows: MutableList<TextRow<out IMeta, TextCell<out IMeta, ITextBlock>>>
  var meta: M? = null

  /**
   * Counts as filled unconditionally, even with no rows.
   */
  override fun isFilled() = true

  override fun ofChildren(cb: (IMaterial) -> Unit) {
    meta?.apply(cb)
    caption?.apply(cb)
    cols.forEach(cb)
    rows.forEach(cb)
  }

  override fun <T> inChildren(cb: (IMaterial) -> T?): T? {
    // The first non-null callback result ends the search and is returned.
    meta?.let { cb(it) }?.let { return it }
    caption?.let { cb(it) }?.let { return it }
    // Because forEach is inline, this return leaves inChildren itself, not just the lambda.
    cols.forEach { cb(it)?.let { return it } }
    rows.forEach { cb(it)?.let { return it } }
    return null
  }

  /**
   * A null column or row is a no-op, so nothing null enters the lists.
   */
  fun addCol(c: TextCol<out IMeta>?) { if (c != null) cols.add(c) }
  fun addRow(r: TextRow<out IMeta, TextCell<out IMeta, ITextBlock>>?) { if (r != null) rows.add(r) }
}
