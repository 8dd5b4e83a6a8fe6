/*
 * Abstract table cell with metadata and block children of type B, tagged sc:cell.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextCell<M : IMeta, B : ITextBlock>(parent: IMaterial, node: Element?)
  : TextTagSetMeta<M, B>(parent, node), ITextBlock {

  abstract val role: String
  override val tag: String
    get() = "sc:cell"

  /**
   * An absent or non-integer rowSpan gives 0: "2" gives 2, "x" gives 0.
   */
  val rowSpan = node?.getAttribute("rowSpan")?.toIntOrNull() ?: 0
  /**
   * colSpan follows the same rule.
   */
  val colSpan = node?.getAttribute("colSpan")?.toIntOrNull() ?: 0
}
