/*
 * Closes the span of one counter item in a chain, pointing back to where it started.
 */
package eu.velvevo.wsp.wspsvc.counter

class CounterItemEnd(override val start: ICounterItem) : ICounterItemEnd {
  override var next: ICounterNode? = null
}
