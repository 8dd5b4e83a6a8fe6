/*
 * Abstract inline element tagged sc:inlineImg; its allowed array goes unchanged to
 * TextTagMetaRefItem.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextInlineImg<M : IMeta, R : IContent>(parent: IMaterial, node: Element?, allowed: Array<Class<out IMaterial>>
)
  : TextTagMetaRefItem<M, R>(parent, node, allowed), ITextInline {

  abstract val role: String
  override val tag: String
    get() = "sc:inlineImg"

}
