/*
 * A numbered point in a chain, tied to an entry id.
 */
package eu.velvevo.wsp.wspsvc.counter

interface ICounterEntry : ICounterNode {
  var number: Int
  val entryId:String
}
