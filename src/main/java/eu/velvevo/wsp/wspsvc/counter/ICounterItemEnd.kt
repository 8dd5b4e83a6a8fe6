/*
 * A chain node that closes the span opened by its start item.
 */
package eu.velvevo.wsp.wspsvc.counter

interface ICounterItemEnd : ICounterNode {
  val start: ICounterItem
}
