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
}

/** Creates the nodes of a tree. */
interface ICoNodeFactory {
   /** The shared instance of a name, so names compare by identity. */
   fun internalize(name: String): String

   fun newElt(name: String, parent: ICoNode?, ns: String?): ICoNode
}
