/*
 * Abstract inline element tagged sc:objectLeaf that carries metadata and a reference limited to
 * the allowed classes.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextObjectLeaf<M : IMeta, R : IContent>(parent: IMaterial, node: Element?, allowed: Array<out Class<out IMaterial>>)
  : TextTagMetaRefItem<M, R>(parent, node, allowed), ITextInline {
  abstract val role: String
  override val tag = "sc:objectLeaf"
}
