/*
 * Reports whether a node's nearest ancestors carry the names in the array, parent matched against
 * the last entry; an empty array always matches.
 */
@file:JvmName("WspSvcTextCheckKt")

package eu.velvevo.wsp.wspsvc.textcheck

import eu.velvevo.commons.conode.ICoNode

fun matchAncestors(from: ICoNode, ancestors: Array<String>) : Boolean {
  var i = ancestors.size -1
  var p : ICoNode? = from.parent
  while (i >= 0) {
    if(p == null || p.name != ancestors[i--]) return false
    p = p.parent
  }
  return true
}
