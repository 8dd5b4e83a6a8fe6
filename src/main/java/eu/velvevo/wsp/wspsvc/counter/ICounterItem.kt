/*
 * A chain node for a source item, holding the duplicate nodes that repeat it.
 */
package eu.velvevo.wsp.wspsvc.counter

interface ICounterItem : ICounterNode {
  val srcUri: String
  val srcRef: String
  var duplicates: MutableSet<ICounterItemDup>?
}
