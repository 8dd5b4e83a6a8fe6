/*
 * Finds counter chains and their nodes in an XML document and rewrites item titles with their
 * numbers. The number sits before a zero-width space, so renumbering replaces only that prefix and
 * keeps the rest of the title.
 */
package eu.velvevo.wsp.wspsvc.counter

import eu.velvevo.wsp.item.IItem
import eu.velvevo.wsp.item.IItemDef
import org.w3c.dom.Document
import org.w3c.dom.Node

interface ICounterConfig {
  fun couldContainStartChain(item: IItemDef): Boolean
  fun findAllChains(doc: Document, cb: (String, Node) -> Unit)
  fun findNextNode(chainId: String, from: Node, cbItem: (String, Node) -> Unit, cbEntry: (String, Node) -> Unit)
  fun buildTitle(wspItem: IItem, entryId: String, number: Int, subItemsToFill: MutableMap<String, String>): String? {
    // A non-empty entry id other than the item's root id targets a sub-item. Its new title goes
    // into subItemsToFill and null is returned; otherwise the item's own new title is returned.
    if(!entryId.isEmpty() && entryId != wspItem.xmlIdRoot) {
      wspItem.getSubItemById(entryId)?.let{ subItem ->
        mkTitle(subItem.title, number)?.let{ subItemsToFill[entryId] = it }
      }
      return null
    } else {
      return mkTitle(wspItem.title, number)
    }
  }
  fun mkTitle(currentTitle: String, number: Int): String? {
    val ti = "$number \u200B" + currentTitle.substringAfter('\u200B')
    // Null means the title already carries this number, so there is nothing to write.
    return if(ti != currentTitle) ti else null
  }
  fun buildRangeItemTitle(wspItem: IItem, min: Int?, max: Int?, currentTitle: String): String? = null
}
