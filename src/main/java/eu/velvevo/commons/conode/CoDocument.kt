package eu.velvevo.commons.conode

import eu.velvevo.commons.conode.ICoNode.ECoNodeType
import org.w3c.dom.Document
import org.w3c.dom.Node

/**
 * A parsed XML content seen both ways: as the W3C document it wraps (for XPath and DOM readers)
 * and as the root of a node tree (ICoNode) built from it. Names and namespaces of the tree are
 * interned. The two views are not kept in step: the tree is built once.
 */
class CoDocument(val dom: Document) : CoNode(ECoNodeType.document, null, null), Document by dom {
   init {
      appendChildren(dom, this)
   }

   companion object {
      private fun appendChildren(from: Node, to: ICoNode) {
         var last: ICoNode? = null
         var c = from.firstChild
         while (c != null) {
            val n: ICoNode? = when (c.nodeType) {
               Node.ELEMENT_NODE -> CoNodeFactory.newElt(CoNodeFactory.internalize(c.nodeName), to, c.namespaceURI?.let { CoNodeFactory.internalize(it) }).also { elt ->
                  val atts = c.attributes
                  for (i in 0 until atts.length) {
                     val att = atts.item(i)
                     elt.setAtt(CoNodeFactory.internalize(att.nodeName), att.nodeValue, att.namespaceURI?.let { CoNodeFactory.internalize(it) })
                  }
                  appendChildren(c, elt)
               }
               Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> CoText(c.nodeValue, to)
               Node.COMMENT_NODE -> CoComment(c.nodeValue, to)
               else -> null
            }
            if (n != null) last = to.addChildAfter(n, last)
            c = c.nextSibling
         }
      }
   }
}
