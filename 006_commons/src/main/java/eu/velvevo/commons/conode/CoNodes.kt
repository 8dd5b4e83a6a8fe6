package eu.velvevo.commons.conode

import eu.velvevo.commons.conode.ICoNode.ECoNodeType

/** The child at this offset, or null. */
fun childAt(ctn: ICoNode, idx: Int): ICoNode? {
   var c = ctn.firstCh
   var i = idx
   while (c != null && i-- > 0) c = c.next
   return c
}

/** The attribute node of this name, or null. */
fun getAtt(ctn: ICoNode, name: String): ICoNode? = ctn.atts.find { it.name == name }

/**
 * Appends this node to a JML list: a text as a string, a comment as <code>{"":"!","=":text}</code>,
 * an element as <code>{"":name, att:value…}</code> followed by the list of its children if it has any.
 */
fun ICoNode.toJml(res: MutableList<Any>) {
   when (type) {
      ECoNodeType.text -> res.add(text)
      ECoNodeType.comment -> res.add(mapOf("" to "!", "=" to text))
      ECoNodeType.attribute -> res.add(text)
      ECoNodeType.element, ECoNodeType.document -> {
         val elt = LinkedHashMap<String, Any>()
         elt[""] = name ?: ""
         for (att in atts) elt[att.name!!] = att.text
         res.add(elt)
         if (firstCh != null) {
            val children = mutableListOf<Any>()
            var c = firstCh
            while (c != null) {
               c.toJml(children)
               c = c.next
            }
            res.add(children)
         }
      }
   }
}

/** The XA path of this node from its root: child offsets, and an attribute's name as last step. */
fun ICoNode.toXa(): List<Any> {
   val xa = ArrayList<Any>()
   var n: ICoNode = this
   while (true) {
      val p = n.parent ?: break
      if (n.type == ECoNodeType.attribute) {
         xa.add(n.name!!)
      } else {
         var i = 0
         var c = p.firstCh
         while (c != null && c !== n) {
            i++
            c = c.next
         }
         xa.add(i)
      }
      n = p
   }
   xa.reverse()
   return xa
}

/**
 * The node after this one in document order, attributes included: an element's attributes come
 * right after it, then its children. Null at the end of the tree.
 */
fun ICoNode.gotoNextCoNode(): ICoNode? {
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
fun ICoNode.gotoNextUncleCoNode(): ICoNode? {
   var n: ICoNode? = if (type == ECoNodeType.attribute) parent else this
   while (n != null) {
      n.next?.let { return it }
      n = n.parent
   }
   return null
}
