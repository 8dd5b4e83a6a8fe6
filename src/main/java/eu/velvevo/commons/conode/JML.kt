package eu.velvevo.commons.conode

class JML() {

   companion object {
      /**
       * Return if the JML passed in parameter is a Text fragment
       */
      fun isText (jmlOrText: Any?): Boolean = jmlOrText is String

      /**
       * Return if the child passed in parameter is an Element <something>
       */
      fun isElt (child: Any?): Boolean = child is Map<*,*> && child[""] != "!"

      /**
       * Return the length of an JML fragment
       */
      fun lengthJmlOrText (jmlOrText: Any?): Int = when (jmlOrText) {
         null    -> 0
         is String -> jmlOrText.length
         else    -> (jmlOrText as MutableList<*>).count { it !is List<*> }
      }

      /**
       * Insert a JML or Text in a node
       * @param xa the path of the insertion point
       * @param jmlOrText what to insert
       */
      fun insertJmlInNode (xa:MutableList<Any>, jmlOrText:Any , root:ICoNode) {
         // A String last step names an attribute; an Int is a child offset in document or element
         // containers and a character offset in text, comment or attribute containers.
         val ctn = XA.findNodeContainer (xa, root)!!

         when (val idx = XA.last (xa)) {
            is String ->
               // Attribute
               ctn.run {
                  // A prefix is looked up only when the colon is past position 0; a name without
                  // one gets no namespace.
                  val sep = idx.indexOf (':')
                  setAtt (factory.internalize (idx), jmlOrText as String, if (sep>0)  lookupNsFor (idx.substring (0, sep)) else null )
               }

            else -> {
               // Node
               idx as Int
               when (ctn.type) {
                  ICoNode.ECoNodeType.document ->
                     addJmlToNode (jmlOrText as MutableList<Any>, ctn, if (idx==0) null else childAt (ctn, idx-1))
                  ICoNode.ECoNodeType.element  ->
                     addJmlToNode (jmlOrText as MutableList<Any>, ctn, if (idx==0) null else childAt (ctn, idx-1))
                  ICoNode.ECoNodeType.attribute,
                  ICoNode.ECoNodeType.comment,
                  ICoNode.ECoNodeType.text     ->
                     ctn.updateText (stringInsert (ctn.text, idx, jmlOrText as String) )
               }
            }
         }
      }

      /**
       * For a jml array (List), add all the element or text as a children of the container, after the node 'appendAfter'.
       */
      fun addJmlToNode (jml:MutableList<Any>, ctn:ICoNode, appendAfter: ICoNode?) {
         var pointer = appendAfter

         var i = 0
         while (i < jml.size){
            val child = jml[i++]
            if (child is Map<*,*>) {
               val name = child[""] as String
               if (name == "!") {
                  // Comment
                  pointer = ctn.addChildAfter (CoComment (child["="] as String, parent=ctn), pointer)
               } else {
                  // Element
                  val fact = ctn.factory
                  val newCtn = fact.newElt (fact.internalize(name), ctn, ctn.lookupNsFor (name.substringBefore(':', "")))
                  // Each added node becomes the anchor, so siblings keep their JML order.
                  pointer = ctn.addChildAfter (newCtn, pointer)
                  for (att in child) {
                     val key = att.key as String
                     // The empty key holds the element name, not an attribute.
                     if (key.isNotEmpty()) {
                        val sep = key.indexOf (':')
                        pointer.setAtt (fact.internalize (key), att.value as String, if(sep>0) ctn.lookupNsFor (key.substring (0, sep)) else null)
                     }
                  }
                  // An element map may be followed by a list holding its children; it is consumed
                  // here so the outer loop never treats it as a sibling.
                  if (jml.getOrNull (i) is List<*>) {
                     addJmlToNode (jml[i++] as MutableList<Any>, pointer, null)
                  }
               }
            } else {
               // text
               pointer = ctn.addChildAfter (CoText (child as String, parent=ctn), pointer)
            }
         }
      }

      /**
       * Delete a sequence of element and or text in a node
       * @param xa the path of the first item to delete
       * @param len number of element or charactere to delete
       */
      fun deleteSequenceInNode (xa:MutableList<Any>, len:Int, root:ICoNode) {
         val ctn = XA.findNodeContainer (xa, root)!!

         when (val idx = XA.last(xa)) {
            is String ->
               // Attribute
               getAtt (ctn, idx)!!.remove()

            else -> {
               // Node
               idx as Int
               when (ctn.type) {
                  ICoNode.ECoNodeType.document,
                  ICoNode.ECoNodeType.element  -> {
                        if (idx==0) {
                           var l = len
                           while (l-- > 0) {
                              ctn.firstCh!!.remove()
                           }
                        } else {
                           val insertionPoint = childAt (ctn, idx-1)
                           var l = len
                           while (l-- > 0) {
                              // The insertion point stays put, so each removal brings the
                              // following sibling next to it; throws if fewer than len siblings
                              // remain.
                              insertionPoint!!.next!!.remove()
                           }
                        }
                     }
                  ICoNode.ECoNodeType.attribute,
                  ICoNode.ECoNodeType.comment,
                  ICoNode.ECoNodeType.text     -> ctn.updateText (stringDelete (ctn.text, idx, len))
               }
            }
         }
      }

      /**
       * Extract a sequence of element and or text in a node into an array
       * @param xa the path of the first item to extract
       * @param len number of element or charactere to extract
       */
      fun extractJmlOrTextFromNode (xa:MutableList<Any>, len:Int, root:ICoNode) : Any =
         XA.findNodeContainer (xa, root)!!.run {
            when (val idx =  XA.last(xa) ) {
               is String -> getAtt (this, idx)!!.text
               else -> {
                  idx as Int
                  when (type) {
                     ICoNode.ECoNodeType.document,
                     ICoNode.ECoNodeType.element  -> {
                           val res = mutableListOf<Any>()
                           // Extraction starts at child idx itself, whereas insert and delete
                           // anchor on child idx-1.
                           var child: ICoNode? = childAt(this, idx)
                           var l = len
                           while (l-- >0) {
                              child!!.toJml (res)
                              child = child.next
                           }
                           res
                        }
                     ICoNode.ECoNodeType.attribute,
                     ICoNode.ECoNodeType.comment,
                     ICoNode.ECoNodeType.text     ->
                        this.text.substring (idx, idx + len)
                  }
               }
            }
         }

      /**
       * Insert a string into an other
       * @param str : the string where to insert
       * @param offset : the position
       * @param ins : the string to insert
       */
      fun stringInsert (str: String, offset: Int, ins: String) : String =
         when (offset) {
            // stringInsert("abc", 1, "X") gives "aXbc"; an offset outside 0..length throws.
            0 -> ins + str
            str.length -> str + ins
            else -> {
               val start = str.substring(0, offset)
               val end = str.substring(offset)
               start + ins + end
            }
         }

      /**
       * Delete a poryion of a string
       * @param str : the string to modify
       * @param offset : the position
       * @param len : nbr of char to delete
       */
      fun stringDelete (str: String, offset: Int, len: Int)  : String =
         when {
            offset == 0 -> str.substring(len)
            offset + len == str.length -> str.substring (0, offset)
            else -> {
               // stringDelete("abcdef", 2, 2) gives "abef".
               val start = str.substring(0, offset)
               val end = str.substring(offset + len)
               start + end
            }
         }







   }
}
