/*
 * Nodes form a singly linked chain in which items open spans that their end nodes close.
 */
package eu.velvevo.wsp.wspsvc.counter

sealed interface ICounterNode {
  var next: ICounterNode?

  fun getParentOrStartChain(chain: CounterChain): ICounterItem {
    var n = next
    // Starting on an item skips that item's own end. For item A, then B, B-end, A-end, P-end,
    // depth goes 1, 2, 1, 0, and P-end returns P.
    var depth = if(this is ICounterItem) 1 else 0
    while(n != null) {
      when(n) {
        is ICounterItem -> depth++
        is ICounterItemEnd -> if(depth-- == 0) return n.start
        else -> {}
      }
      n = n.next
    }
    // With no enclosing end, the chain itself is the parent.
    return chain
  }
}
