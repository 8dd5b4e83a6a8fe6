/*
 * Holds an XML tree in nodes linked by parent, first child and next sibling, with each element's
 * attributes in a list of attribute nodes whose parent is that element. The text of a document or
 * element is computed from its children on each read, while other nodes return their stored text.
 * Edits rewire these links in place and cast the nodes they touch to CoNode, so a node from
 * another ICoNode implementation fails with a ClassCastException. CoNodeFactory interns names and
 * creates elements.
 */
package eu.velvevo.commons.conode

import eu.velvevo.commons.conode.ICoNode.ECoNodeType

/**
 * The plain ICoNode implementation.
 */
open class CoNode(override val type: ECoNodeType, override val name: String?, override val ns: String?, text: String = "", parent: ICoNode? = null) : ICoNode {
   override var parent: ICoNode? = parent
      protected set
   protected var fText: String = text
   override var firstCh: ICoNode? = null
      protected set
   override var next: ICoNode? = null
      protected set
   protected val fAtts = ArrayList<CoNode>()

   override val atts: List<ICoNode>
      get() = fAtts

   override val factory: ICoNodeFactory
      get() = CoNodeFactory

   /**
    * Concatenates the children's texts recursively and skips comments: an element holding text
    * "a", then a comment, then an element holding "b" gives "ab".
    */
   override val text: String
      get() = when (type) {
         ECoNodeType.document, ECoNodeType.element -> buildString {
            var c = firstCh
            while (c != null) {
               if (c.type != ECoNodeType.comment) append(c.text)
               c = c.next
            }
         }
         else -> fText
      }

   override fun updateText(text: String) {
      fText = text
   }

   /**
    * An existing attribute of that name keeps its namespace and gets the new value; otherwise a
    * new attribute node is appended.
    */
   override fun setAtt(name: String, value: String, ns: String?) {
      val att = fAtts.find { it.name == name }
      if (att != null) att.fText = value
      else fAtts.add(CoNode(ECoNodeType.attribute, name, ns, value, this))
   }

   /**
    * Looks for "xmlns" or "xmlns:prefix" on this node, then on each ancestor in turn; "xml"
    * resolves to its fixed namespace only when no node declares it.
    */
   override fun lookupNsFor(prefix: String): String? {
      val key = if (prefix.isEmpty()) "xmlns" else "xmlns:$prefix"
      var n: ICoNode? = this
      while (n != null) {
         n.atts.find { it.name == key }?.let { return it.text }
         n = n.parent
      }
      return if (prefix == "xml") "http://www.w3.org/XML/1998/namespace" else null
   }

   override fun addChildAfter(child: ICoNode, appendAfter: ICoNode?): ICoNode {
      child as CoNode
      child.parent = this
      if (appendAfter == null) {
         child.next = firstCh
         firstCh = child
      } else {
         appendAfter as CoNode
         child.next = appendAfter.next
         appendAfter.next = child
      }
      return child
   }

   /**
    * A detached node is left as it is; a child that is not first is found by walking its siblings
    * from the first one.
    */
   override fun remove() {
      val p = parent as CoNode? ?: return
      if (type == ECoNodeType.attribute) {
         p.fAtts.remove(this)
      } else if (p.firstCh === this) {
         p.firstCh = next
      } else {
         var c = p.firstCh as CoNode?
         while (c != null && c.next !== this) c = c.next as CoNode?
         c?.next = next
      }
      parent = null
      next = null
   }

   override fun toString(): String = "$type ${name ?: ""} ${if (type == ECoNodeType.element || type == ECoNodeType.document) "" else fText}"

   companion object {
      fun newDocument(): ICoNode = CoNode(ECoNodeType.document, null, null)
   }
}

class CoText(text: String, parent: ICoNode? = null) : CoNode(ECoNodeType.text, null, null, text, parent)

class CoComment(text: String, parent: ICoNode? = null) : CoNode(ECoNodeType.comment, null, null, text, parent)

object CoNodeFactory : ICoNodeFactory {
   override fun internalize(name: String): String = name.intern()

   override fun newElt(name: String, parent: ICoNode?, ns: String?): ICoNode = CoNode(ECoNodeType.element, name, ns, "", parent)
}
