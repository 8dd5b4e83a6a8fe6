/*
 * A chain node that repeats an earlier item, kept as first.
 */
package eu.velvevo.wsp.wspsvc.counter

interface ICounterItemDup : ICounterNode {
  val first: ICounterItem
}
