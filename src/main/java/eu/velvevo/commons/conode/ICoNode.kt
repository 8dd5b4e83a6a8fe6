package eu.velvevo.commons.conode

/**
 * A node of an in-memory XML tree (document, element, attribute, comment or text). Children are
 * linked siblings (firstCh, next); attributes hang on their element.
 */
interface ICoNode {
   enum class ECoNodeType { document, element, attribute, comment, text }

   val type: ECoNodeType

   /** Qualified name of an element or attribute, else null. */
   val name: String?

   /** Namespace URI of an element or attribute, or null. */
   val ns: String?

   /** Text of a text, comment or attribute node; the text of all descendants for the others. */
   val text: String

   val parent: ICoNode?
   val firstCh: ICoNode?
   val next: ICoNode?
   val atts: List<ICoNode>
   val factory: ICoNodeFactory

   /** Replaces the text of a text, comment or attribute node. */
   fun updateText(text: String)

   fun setAtt(name: String, value: String, ns: String?)

   /** The namespace bound to this prefix ("" for the default namespace) here, or null. */
   fun lookupNsFor(prefix: String): String?

   /** Inserts child after appendAfter, or first when appendAfter is null; returns child. */
   fun addChildAfter(child: ICoNode, appendAfter: ICoNode?): ICoNode

   /** Detaches this node (or attribute) from its parent. */
   fun remove()

   /**
    * The node after this one in document order, attributes included: an element's attributes come
    * right after it, then its children. Null at the end of the tree.
    */
   fun gotoNextCoNode(): ICoNode? {
      if (type == ECoNodeType.element || type == ECoNodeType.document) {
         atts.firstOrNull()?.let { return it }
         firstCh?.let { return it }
      } else if (type == ECoNodeType.attribute) {
         val owner = parent ?: return null
         val list = owner.atts
         val i = list.indexOfFirst { it === this }
         if (i >= 0 && i + 1 < list.size) return list[i + 1]
         owner.firstCh?.let { return it }
         return owner.gotoNextUncleCoNode()
      }
      return gotoNextUncleCoNode()
   }

   /** The node after this one in document order, skipping its attributes and descendants. */
   fun gotoNextUncleCoNode(): ICoNode? {
      var n: ICoNode? = if (type == ECoNodeType.attribute) parent else this
      while (n != null) {
         n.next?.let { return it }
         n = n.parent
      }
      return null
   }
}

/** Creates the nodes of a tree. */
interface ICoNodeFactory {
   /** The shared instance of a name, so names compare by identity. */
   fun internalize(name: String): String

   fun newElt(name: String, parent: ICoNode?, ns: String?): ICoNode
}
