/*
 * Abstract inline element with metadata, tagged sc:emptyLeaf; each subclass must supply its role.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextEmptyLeaf<M : IMeta>(parent: IMaterial, node: Element?)
  : TextTagMeta<M>(parent, node), ITextInline {

  abstract val role: String
  override val tag: String
    get() = "sc:emptyLeaf"
}
