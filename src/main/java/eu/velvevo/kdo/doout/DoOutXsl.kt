/*
 * Inline helpers that run body on a DoXslCond or DoXslIfAnyNode wrapping the receiver.
 */
package eu.velvevo.kdo.doout

inline fun IDoXsl.ifInnerCond(body: DoXslCond.() -> Unit) {
  DoXslCond(this).body()
}

inline fun DoXslCond.okIfAnyNode( body: IDoXsl.() -> Unit) {
  DoXslIfAnyNode(this).body()
}
