package eu.velvevo.wsp.wspsvc.counter

import eu.velvevo.wsp.item.IItem
import eu.velvevo.wsp.item.IItemDef
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * A counter plug-in of XML items (<counter class="…TagCounterConfig" entryTag="fig"/>): a chain
 * starts at <counter chain="…"/>, its entries are the elements named entryTag (by their id) and
 * <include refUri="…"/> brings in another item. An item's title gets the range of its entries:
 * "min-max ​title".
 */
class TagCounterConfig : ICounterConfig {
  var entryTag = "fig"

  override fun couldContainStartChain(item: IItemDef) = item.srcUri.endsWith(".xml")

  override fun findAllChains(doc: Document, cb: (String, Node) -> Unit) {
    val starts = doc.getElementsByTagName("counter")
    for(i in 0 until starts.length) cb((starts.item(i) as Element).getAttribute("chain"), starts.item(i))
  }

  override fun findNextNode(chainId: String, from: Node, cbItem: (String, Node) -> Unit, cbEntry: (String, Node) -> Unit) {
    var n: Node? = following(from)
    while(n != null) {
      if(n is Element) {
        if(n.tagName == "include") return cbItem(n.getAttribute("refUri"), n)
        if(n.tagName == entryTag) return cbEntry(n.getAttribute("id"), n)
      }
      n = following(n)
    }
  }

  /** The next node in document order: the first child, else the next sibling of the node or an ancestor. */
  private fun following(n: Node): Node? {
    if(n.firstChild != null) return n.firstChild
    var c: Node? = n
    while(c != null) {
      if(c.nextSibling != null) return c.nextSibling
      c = c.parentNode
    }
    return null
  }

  override fun buildRangeItemTitle(wspItem: IItem, min: Int?, max: Int?, currentTitle: String): String? {
    if(min == null) return null
    val ti = "$min-$max \u200B" + currentTitle.substringAfter('\u200B')
    return if(ti != currentTitle) ti else null
  }
}
