package eu.velvevo.wsp.wspsvc.counter

import com.velvevo.src.ISrcContent
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import com.velvevo.src.feature.ids.SrcFeatureIds
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.util.lang.MutableInt
import org.w3c.dom.Document
import org.w3c.dom.Node

/**
 * When true, updateChain checks the whole chain after every update and throws if it is corrupted.
 */
var checkIntegrity = false

/**
 * Check the integrity of a CounterChain.
 * If the chain is corrupted, it throws an exception.
 */
fun checkChainIntegrity(chain: CounterChain) {
  // The chain is stored under its own srcRef, so an item reusing the chain's srcRef fails as
  // "referenced twice".
  val items: MutableMap<String, ICounterNode> = mutableMapOf(chain.srcRef to chain)
  var curr: ICounterNode? = chain.next
  val stack: MutableList<ICounterNode> = mutableListOf()
  val dups = mutableListOf<ICounterItemDup>()
  val dupsCounts = mutableMapOf<ICounterItem, Int>()
  var number = 0
  while(curr != null) {
    when(curr) {
      is ICounterEntry -> {
        // Entry numbers must run 1, 2, 3… in chain order across all nesting levels; for example,
        // the third entry anywhere must carry 3.
        if(curr.number != ++number) throw Exception("Wrong number")
      }
      is ICounterItem -> {
        if(items.put(curr.srcRef, curr) != null) throw Exception("Item referenced twice")
        if(chain.srcInvolved[curr.srcRef] !== curr) throw Exception("CounterChain.srcInvolved entry differs from item in chain")
        stack.add(curr)
        // Each item's declared duplicate count is decremented once per ICounterItemDup below, and
        // every count must reach zero.
        curr.duplicates?.takeIf { it.isNotEmpty() }?.let { dupsCounts.put(curr, it.size) }
      }
      is ICounterItemEnd -> {
        // removeLast throws on an empty list, so an end with no open start also fails here.
        if(stack.removeLast() !== curr.start) throw Exception("Error in CounterItem+CounterItemEnd stack")
      }
      is ICounterItemDup -> {
        dups.add(curr)
      }
    }
    curr = curr.next
  }
  if(stack.isNotEmpty()) throw Exception("CounterItemEnd missing")
  dups.forEach {
    if(it.first !== items[it.first.srcRef]) throw Exception("CounterItemDup do not point the chained start item")
    dupsCounts[it.first]?.let { dupCount ->
      dupsCounts[it.first] = dupCount - 1
    } ?: throw Exception("CounterItemDup not found in start")
  }
  dupsCounts.forEach { (item: ICounterItem, count: Int) ->
    if(count != 0) throw Exception("Too many CounterItemDup referenced in item ${item.srcRef}")
  }
}

/**
 * Debug, serialize the chains into JSON
 */
fun chains2JsonForDebug(chains: Map<CounterChain, CounterChain>, o: JsonSerial): JsonSerial {
  o.obj {
    chains.keys.forEach {
      it.chains2JsonForDebug(this)
    }
  }
  return o
}

/**
 * Collects the srcRef of every item following node.
 */
fun addNextSrcRefs(node: ICounterNode, to: MutableCollection<String>) {
  var n = node.next
  while(n != null) {
    if(n is ICounterItem) to.add(n.srcRef)
    n = n.next
  }
}

/**
 * Recount the numbers of the nodes following from, starting at num
 */
fun recountFrom(chain: CounterChain, from: ICounterNode, num: Int, otherDups: ArrayList<OtherDup>, srcToNotif: MutableSet<String>) {
  var num = num
  var prev = from
  var n = from.next
  var numChanged = false
  val stackNumChanged = mutableListOf<Boolean>()
  while(n != null) {
    when(n) {
      is ICounterEntry -> {
        // Once one number differs, every later entry in this scope is renumbered without
        // comparing.
        if(numChanged) n.number = ++num
        else if(n.number != ++num) {
          numChanged = true
          n.number = num
        }
      }
      is ICounterItem -> {
        // The flag is saved per item, so a change inside a nested item is reported for that item's
        // srcUri and the outer state is restored at its end.
        stackNumChanged.add(numChanged)
        numChanged = false
      }
      is ICounterItemEnd -> {
        if(numChanged) srcToNotif.add(n.start.srcUri)
        numChanged = if(stackNumChanged.isNotEmpty()) stackNumChanged.removeLast() else false // Allows to underflow the stack and to return false
      }
      is ICounterItemDup -> otherDups.add(OtherDup(n, prev, num))
    }
    prev = n
    n = n.next
  }
  // Changes outside any item are reported on the chain itself.
  if(numChanged) srcToNotif.add(chain.srcUri)
}

/**
 * Update the node nodeItem.srcInvolved[] of a chain.
 * Compare with the source.
 * This also allows to recount len of the CounterItem/CounterItemEnd in the nodes following the node
 */
fun updateChain(chain: CounterChain, srcRef: String, from: Node?, wspRoot: ISrcNode, srcToNotif: MutableSet<String>) {
  var currNumber = 0
  var n: ICounterNode?
  var prev = chain as ICounterNode
  n = chain
  val otherDups = ArrayList<OtherDup>()
  // Find the ICounterItem of srcRef in chain
  while(n != null) {
    if(n is ICounterEntry) {
      currNumber = n.number
    } else if(n is ICounterItem && n.srcRef == srcRef) break
    else if(n is ICounterItemDup) otherDups.add(OtherDup(n, prev, currNumber))
    prev = n
    n = n.next
  }
  if(n == null) {
    LogMgr.publishException("CounterChain.srcInvolved has srcRef not found in the chain.")
    return
  }
  val nodeItem = n as ICounterItem
  // Store the old sub-nodes branch and put it past the nodeItem
  var endItem: ICounterItemEnd? = null
  var nextNode: ICounterNode? = nodeItem.next
  val oldItems = HashMap<String, ICounterItem>()
  // Dummy head: only depth-0 entries of the old branch are linked here, to compare them with the
  // rebuilt ones and detect renumbering.
  val oldContentRoot = CounterEntry("", 0)
  var currOldContent: ICounterEntry? = oldContentRoot
  var depth = 0
  while(nextNode != null) {
    when(nextNode) {
      is ICounterEntry -> {
        if(depth == 0) {
          currOldContent!!.next = nextNode
          currOldContent = nextNode
        }
      }
      is ICounterItem -> {
        depth++
        oldItems[nextNode.srcRef] = nextNode
        // Nested items are unregistered so the rebuild can register them again; any left in
        // oldItems at the end are notified.
        chain.srcInvolved.remove(nextNode.srcRef)
      }
      is ICounterItemDup -> {
        nextNode.first.duplicates?.remove(nextNode)
        srcToNotif.add(nextNode.first.srcUri)
      }
      is ICounterItemEnd -> {
        if(nextNode.start === nodeItem) {
          endItem = nextNode
          // The item is linked straight to its end, detaching the old content. If no end is found,
          // endItem stays null.
          nodeItem.next = endItem
          break
        } else depth--
      }
    }
    nextNode = nextNode.next
  }
  currOldContent!!.next = null

  // Rebuild the sub-nodes branch
  var currItem: ICounterItem = nodeItem
  var currNode: ICounterNode = nodeItem
  var currFromElt: Node? = from
  var buildStack: MutableList<BuildStackChain> = mutableListOf()
  var hasNumChanged = false
  currOldContent = oldContentRoot.next as ICounterEntry?
  do {
    var nextSrcRef: String? = null
    var nextId: String? = null
    if(currFromElt != null) {
      // Neither callback firing means the current element is exhausted.
      chain.conf.findNextNode(chain.chainId, currFromElt, { r, n -> nextSrcRef = r; currFromElt = n }) { id, n -> nextId = id; currFromElt = n }
    }
    if(nextSrcRef != null) {
      val nextSrc = SrcFeatureIds.findNodeByRefUri(wspRoot, nextSrcRef!!)
      val subSrcRef = if(nextSrc != null) SrcFeatureIds.getRefUri(SrcFeatureIds.findNodeByRefUri(wspRoot, nextSrcRef!!)) else nextSrcRef!!
      val newItem = CounterItem(subSrcRef, nextSrc.srcUri)
      // Only the first occurrence in the chain gets a full item; later ones become CounterItemDup.
      val firstItem = chain.srcInvolved.putIfAbsent(subSrcRef, newItem)
      if(firstItem == null) {
        // New item, not recorded once => note the first ocurrence
        currNode.next = newItem
        currNode = newItem
        val oldItem = oldItems.remove(subSrcRef)
        if(oldItem != null) {
          // Oldvalue exists => we will build the node from it without digging
          val number = MutableInt(currNumber)
          // The old subtree is reused and renumbered instead of reading the source again.
          currNode = reinjectContent(oldItem, chain, newItem, number, oldItems, srcToNotif)
          currNumber = number.fValue
          currNode.next = CounterItemEnd(newItem)
          currNode = currNode.next!!
        } else {
          // Dig the src
          val cachedDom = SrcFeatureCachedObjects.getCachedDom(nextSrc as ISrcContent, false)
          val doc = cachedDom?.cache as Document?
          buildStack.add(BuildStackChain(currItem, currFromElt!!, hasNumChanged))
          currItem = newItem
          currFromElt = doc?.documentElement
        }
      } else {
        currNode.next = CounterItemDup(firstItem).also { srcToNotif.add(it.first.srcUri) }
        currNode = currNode.next!!
      }
    } else if(nextId != null) {
      currNode.next = CounterEntry(nextId!!, ++currNumber)
      currNode = currNode.next!!
      if(!hasNumChanged) {
        // Only nodeItem's direct entries are compared with the old ones; any entry in a newly dug
        // item counts as a change.
        if(currItem === nodeItem) {
          if(currOldContent == null) hasNumChanged = true
          else if(currOldContent!!.entryId == nextId && currOldContent!!.number == currNumber)
            currOldContent = currOldContent!!.next as ICounterEntry?
          else hasNumChanged = true
        } else hasNumChanged = true
      }
    } else {
      if(buildStack.isEmpty()) break
      if(hasNumChanged) srcToNotif.add(currItem.srcUri)
      currNode.next = CounterItemEnd(currItem)
      currNode = currNode.next!!
      val o = buildStack.removeLast()
      currItem = o.counterItem
      currFromElt = o.fromElt
      hasNumChanged = o.numChanged
    }
  } while(true)
  if(hasNumChanged) srcToNotif.add(nodeItem.srcUri)
  currNode.next = endItem
  // Nodes after the branch continue numbering from currNumber.
  if(endItem != null) recountFrom(chain, endItem, currNumber, otherDups, srcToNotif)

  // Clean baddup
  otherDups.forEach { d ->
    val srcRef = d.dup.first.srcRef
    val notUsed = oldItems.remove(srcRef)
    if(notUsed != null) {
      val newSub = CounterItem(notUsed.srcRef, notUsed.srcUri)
      // A dup whose target was dropped is replaced in place by the full item, numbered from the
      // dup's previous number.
      if(chain.srcInvolved.putIfAbsent(srcRef, newSub) == null) {
        d.dup.first.duplicates?.remove(d.dup)
        currNode = d.prev
        val afterDup = d.dup.next
        val number = MutableInt(d.prevNum)
        currNode.next = newSub
        currNode = reinjectContent(notUsed, chain, newSub, number, oldItems, srcToNotif)
        currNode.next = CounterItemEnd(newSub).also { it.next = afterDup }
        if(afterDup != null) recountFrom(chain, afterDup, number.fValue, otherDups, srcToNotif)
      }
    }
  }
  // Items still here are no longer in the chain.
  oldItems.values.forEach { srcToNotif.add(it.srcUri) }

  if(checkIntegrity) checkChainIntegrity(chain)
}

/**
 * Relinks oldItem's old content after inNode and updates prevNumber in place. It returns the last
 * appended node, and the caller appends the end.
 */
fun reinjectContent(oldItem: ICounterItem, chain: CounterChain, inNode: ICounterItem, prevNumber: MutableInt,
                    oldItems: HashMap<String, ICounterItem>, srcToNotif: MutableSet<String>): ICounterNode {
  var currNode: ICounterNode = inNode
  var nextNode: ICounterNode? = oldItem.next
  var numChanged = false
  while(nextNode != null) {
    when(nextNode) {
      is ICounterEntry -> {
        val num = ++prevNumber.fValue
        if(num != nextNode.number) {
          nextNode.number = num
          numChanged = true
        }
        currNode.next = nextNode
        currNode = nextNode
      }
      is ICounterItem, is ICounterItemDup -> {
        val srcRef = when(nextNode) {
          is ICounterItem -> nextNode.srcRef
          is ICounterItemDup -> nextNode.first.srcRef
          else -> error("!")
        }
        val oldSub = oldItems.remove(srcRef)
        val newSub = if(oldSub != null) CounterItem(oldSub.srcRef, oldSub.srcUri) else null
        // A sub-item already registered elsewhere in the chain is replaced by a dup.
        if(oldSub == null || newSub == null || chain.srcInvolved.putIfAbsent(srcRef, newSub) != null) { // oldSub has not been put in the new node => from srcInvolved
          currNode.next = CounterItemDup(chain.srcInvolved[srcRef]!!).also { srcToNotif.add(it.first.srcUri) }
          currNode = currNode.next!!
        } else {
          currNode.next = newSub
          currNode = reinjectContent(oldSub, chain, newSub, prevNumber, oldItems, srcToNotif)
          currNode.next = CounterItemEnd(newSub)
          currNode = currNode.next!!
        }
        if(nextNode is ICounterItem) {
          while(nextNode !is ICounterItemEnd) nextNode = nextNode!!.next
        }
      }
      is ICounterItemEnd -> {
        // Stops at oldItem's own end, which is relinked directly after oldItem.
        if(nextNode.start == oldItem) {
          oldItem.next = nextNode
          break
        }
      }
    }
    nextNode = nextNode.next
  }
  if(numChanged) srcToNotif.add(inNode.srcUri)
  return currNode
}
