/*
 * Abstract division with metadata and block children of type B, tagged sc:div.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextDiv<M : IMeta, B : ITextBlock>(parent: IMaterial, node: Element?)
  : TextTagSetMeta<M, B>(parent, node), ITextBlock {
  abstract val role: String
  override val tag 
    get() = "sc:div"
}
