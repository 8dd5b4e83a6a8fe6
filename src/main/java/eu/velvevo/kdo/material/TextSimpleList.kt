/*
 * Abstract simple-list block, tagged sc:simpleList, whose entries are TextMember items, with
 * removal delegated unchanged to the superclass.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class TextSimpleList<M : IMeta, LI : TextMember<*, *>>(parent: IMaterial, node: Element?) : TextList<M, LI>(parent, node), ITextBlock {
  override val tag = "sc:simpleList"

  override fun removeAt(index: Int) = super.removeAt(index)
}
