/*
 * Abstract column block with metadata, tagged sc:col.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextCol<M : IMeta>(parent: IMaterial, node: Element?)
  : TextTagMeta<M>(parent, node), ITextBlock {

  abstract val role: String
  override val tag: String
    get() = "sc:col"

  /**
   * Width falls back to 10 when the attribute is absent or not an integer.
   */
  val width = node?.getAttribute("width")?.toIntOrNull() ?: 10
}
