/*
 * Abstract text block stored as an "sc:grid" element whose tag content is described by metadata of
 * type M.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextGrid<M : IMeta>(
  parent: IMaterial, node: Element?
): TextTagMeta<M>(parent, node), ITextBlock {
  override val tag: String get() = "sc:grid"

  abstract val role: String
}
