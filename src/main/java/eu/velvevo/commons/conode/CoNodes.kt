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

