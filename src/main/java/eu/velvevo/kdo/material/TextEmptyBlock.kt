/*
 * Abstract block with metadata, tagged sc:emptyBlock; each subclass must supply its role.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextEmptyBlock<M : IMeta>(parent: IMaterial, node: Element?)
  : TextTagMeta<M>(parent, node), ITextBlock {

  abstract val role: String
  override val tag: String
    get() = "sc:emptyBlock"
}
