package eu.velvevo.commons.conode

/**
 * XA paths: lists of steps from a root node, each a child offset (Int) or an attribute name
 * (String). The last step of an edit path is an offset inside its container: a child offset in a
 * document or element, a character offset in a text, comment or attribute, or an attribute name.
 */
object XA {
   /** The node that holds the last step: the root followed along all steps but the last, or null. */
   fun findNodeContainer(xa: List<Any>, root: ICoNode): ICoNode? {
      var n: ICoNode? = root
      for (i in 0 until xa.size - 1) {
         n = when (val step = xa[i]) {
            is String -> getAtt(n ?: return null, step)
            else -> childAt(n ?: return null, (step as Number).toInt())
         }
      }
      return n
   }

   fun last(xa: List<Any>): Any = xa.last().let { if (it is Number) it.toInt() else it }
}
