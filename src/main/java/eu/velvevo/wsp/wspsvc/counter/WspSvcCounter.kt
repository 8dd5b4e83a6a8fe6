/*
 * Keeps numbering chains for a workspace. A chain starts at an element in one source document and
 * runs through the sources it references, forming one linked list of nodes: numbered entries, item
 * starts, item ends and duplicate markers. Change events from the item cache and from URI
 * listeners only queue source refs or URIs into a TasksQueue. The queue callback runs
 * computeUpdates, which calls createChain for new starts or updateChain for affected chains;
 * updateChain relies on reinjectContent and recountFrom. Every touched source URI goes into one
 * set, which notifyUpdates turns into item-cache title updates and JSON messages for connected
 * clients.
 */
package eu.velvevo.wsp.wspsvc.counter

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.m.bdp.item.IUriChange
import com.velvevo.m.bdp.item.IUriChangeListener
import com.velvevo.m.bdp.item.UriEventType
import com.velvevo.m.bdp.item.fs.XItemCache
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import com.velvevo.src.feature.ids.SrcFeatureIds
import com.velvevo.src.feature.paths.SrcFeaturePaths

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.util.collections.SecuredBag
import eu.velvevo.commons.util.lang.MutableInt
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.wsp.item.IItem
import eu.velvevo.wsp.item.IItemDef
import eu.velvevo.wsp.item.IWspSrc
import eu.velvevo.wsp.repos.hooks.IChangeItemCache
import eu.velvevo.wsp.service.wspworking.SvcWspWorking
import eu.velvevo.wsp.wspsvc.IWspService
import eu.velvevo.wsp.wspsvc.WspSvcBase
import eu.velvevo.wsp.wspsvc.counter.WspSvcCounter.BuildStackChain

import java.util.concurrent.ConcurrentHashMap

import org.w3c.dom.Document
import org.w3c.dom.Node

/**
 * Registered both as an IChangeItemCache hook and as a URI change listener. Both callbacks only
 * enqueue work; all chain mutation happens in the queue callback.
 */
open class WspSvcCounter(pSvcCode: String) : WspSvcBase(pSvcCode), IChangeItemCache, IUriChangeListener {
    /**
     * Resolved to svcWspWorking in initAndLinkSvcs; while it is null, notifyUpdates sends no
     * client messages and only refreshes titles.
     */
    var svcWspWorkingCode: String? = null
    var svcWspWorking: SvcWspWorking? = null

    /**
     * Each config decides which items may hold a chain start, finds start elements and next nodes
     * in a DOM, and builds titles. Every loop here reads it through asFrozenList.
     */
    var counterConfigs: SecuredBag<ICounterConfig> = SecuredBag<ICounterConfig>()
    var updateWspItemTitles: Boolean = true;

    /**
     * Used as a set: key and value are the same chain. computeUpdates looks chains up with a
     * freshly built CounterChain, so finding an existing chain depends on CounterChain equality.
     * It is assigned only in cloneFromWspMaster; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var chains: ConcurrentHashMap<CounterChain, CounterChain>
    /**
     * Null before startSvc and after stopSvc; listeners use safe calls, so events outside that
     * window enqueue nothing.
     */
    private var tasks: TasksQueue<String>? = null

    /**
     * Each cloned workspace service gets its own empty map, so chains built for one workspace are
     * not kept in another.
     */
    override fun cloneFromWspMaster(pWsp: IHWorkspace.IWorkspaceInternal?): IWspService.IWspServiceInternal? {
        val rtn = super.cloneFromWspMaster(pWsp);
        val cloned = rtn as WspSvcCounter;
        cloned.chains = ConcurrentHashMap();
        return rtn
    }

    override fun initAndLinkSvcs() {
        // The `as SvcWspWorking?` cast throws ClassCastException if the code names a service of
        // another type.
        svcWspWorkingCode?.let { svcWspWorking = getUniverse().getService(it) as SvcWspWorking? }
        (workspace as IHWorkspace.IWorkspaceInternal).registerHook(IChangeItemCache::class.java, this)
        workspace.addItemUpdatesListener(this, false)
    }

    override fun startSvc(pNextSteps: List<IService.ISvcCycleChainedStep?>) {
        // The lambda receives a batch of queued strings. Catching Throwable and logging it keeps
        // an exception out of the queue's own code.
        tasks = TasksQueue(getUniverse()
        ){ updates: List<String> ->
            try {
                computeUpdates(updates)
            } catch (e: Throwable) {
                LogMgr.publishException(e)
            }
        }
    }

    /**
     * Compute new chains and send the update to clients
     */
    protected fun computeUpdates(updates: List<String>) {
        var wspRoot : IWspSrc? = null;
        val srcToNotif = HashSet<String>()    // Set for avoiding double send ...
        // The node at the empty URI is used as the root for resolving every ref in the batch.
        wspRoot = fWsp.findNodeByUri("")
        for (srcRef in updates) {
            // Queued strings are either source ids or srcUris (onBeforeChangeItemCache queues
            // srcUris). getRefUri normalizes them, so srcRefInWsp matches the keys stored in
            // chains and srcInvolved.
            val src = SrcFeatureIds.findNodeByRefUri(wspRoot, srcRef)
            val srcRefInWsp = SrcFeatureIds.getRefUri(src);
            val wspItem = src.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE)
            // Only an already cached DOM is used. A missing DOM is treated as a removed source.
            val dom = (SrcFeatureCachedObjects.getCachedDom(src, false)?.cache as Document?)

            // Add / update Chains
            if (dom != null) {
                for (conf in counterConfigs.asFrozenList()) {
                    // `wspItem!!` throws if the node has no item-definition aspect.
                    if (conf.couldContainStartChain(wspItem!!)) {
                        conf.findAllChains(dom) { chainId, elt ->      // For all start chain in this src (May Mutli for same src and same chainId)
                            val newChain = CounterChain(srcRefInWsp, src.srcUri, chainId, conf);
                            // An existing chain is patched in place. If the patch throws, the
                            // chain is rebuilt from scratch; createChain first removes the old
                            // entry.
                            val oldChain = chains.get(newChain)
                            if (oldChain != null) {     // Chain already exist
                                try {
                                    srcToNotif.add(wspItem.srcUri)
                                    updateChain(oldChain, srcRefInWsp, elt, wspRoot!!, srcToNotif);
                                } catch (e: Exception) {
                                    LogMgr.publishException(e) // Bad update: rebuild
                                    createChain(newChain, elt, wspRoot, srcToNotif);
                                }
                            } else {          // New chain
                                createChain(newChain, elt, wspRoot, srcToNotif);
                            }
                        }
                    }
                }
            } else {    // No dom (should be a rm)
                // Removal: every chain starting in this source is dropped, and the srcRefs of all
                // items it reached, nested ones included, are added to the notification set.
                val it = chains.keys.iterator();
                while (it.hasNext()) {
                    val chain = it.next()
                    if (srcRefInWsp == chain.srcRef) {
                        it.remove()
                        addNextSrcRefs(chain, srcToNotif)
                    }
                }
            }

            // Update included src
            val setKeys = chains.keys
            // Second pass: this source is a sub-item of other chains, so its branch in each of
            // them is rebuilt from its root element. A null DOM passes a null element, which
            // empties the branch.
            for (chain in setKeys) {
                // Chains starting in this source were rebuilt from their start element in the
                // first pass.
                if (srcRefInWsp == chain.srcRef) continue   // already processed
                if (chain.srcInvolved.containsKey(srcRefInWsp)) {
                    try {
                        srcToNotif.add(wspItem!!.srcUri)
                        updateChain(chain, srcRefInWsp, dom?.documentElement, wspRoot!!, srcToNotif);
                    } catch (e: Exception) {
                        LogMgr.publishException(e)
                        // Fallback: rebuild the whole chain from its start source's cached DOM. If
                        // that DOM is not cached, the chain is dropped.
                        val srcRoot = SrcFeatureIds.findNodeByRefUri(wspRoot, chain.srcRef)
                        val rootDom = (SrcFeatureCachedObjects.getCachedDom(srcRoot, false)?.cache as Document?)
                        if (rootDom != null) {
                            val newChain = CounterChain(chain.srcRef, chain.srcUri, chain.chainId, chain.conf);
                            createChain(newChain, rootDom, wspRoot, srcToNotif);
                        } else {
                            chains.remove(chain)
                        }
                    }
                }
            }
        }
        // The set deduplicates URIs, so each source is notified once per batch however many chains
        // touched it.
        if (srcToNotif.isNotEmpty()) {     // Notify wsp working + update wsp cache items titles
            notifyUpdates(srcToNotif)
        }
        // Global debug switch: dumps every chain as JSON to standard output after each batch.
        if (checkIntegrity) {    // For dev debug purpose
            val sw = chains2JsonForDebug(chains, JsonSerial());
            println(sw.out);
        }
    }

    /**
     * Titles are refreshed before client messages are built. Both stages read the same chains map.
     */
    fun notifyUpdates(forItems: Set<String>) {
        if (updateWspItemTitles) {
            for(srcUri in forItems) {
                val subItems = HashMap<String, String>()
                val wspItem = fWsp.hGetItem(srcUri)
                if (wspItem != null) {
                    val newTitle = fillTitles(wspItem, subItems);
                    // The item cache is forced only when fillTitles produced a title or some
                    // sub-item title.
                    if (newTitle != null || subItems.isNotEmpty()) {
                        val iCache = fWsp.cachedItems.get(srcUri);
                        iCache?.forceAsyncTitles(newTitle, subItems);
                    }
                }
            }
        }
        svcWspWorking?.let { svc ->
            for (srcUri in forItems) {
                val clients = svc.getWspClients(fWsp.hGetCodeWorkspace(), srcUri);
                // `clients!!` throws if getWspClients returns null. A source with no clients is
                // skipped without building a message.
                if (clients!!.isNotEmpty()) {
                    val msg = StringBuilder();
                    val json = JsonSerial(msg);
                    // Message layout: the header from wsExecFrame.initMsg, then srcRef, then a
                    // chains object keyed by chainId, written by countersForSrc.
                    json.obj {
                        svc.wsExecFrame.initMsg(json, svcCode);
                        val srcRef = SrcFeatureIds.getRefUri(fWsp.findNodeByUri(srcUri));
                        k("srcRef").str(srcRef)
                        k("chains");
                        countersForSrc(srcRef, this)
                    }
                    for (client in clients) {
                        client.sendMsg(msg)
                    }
                }
            }
        }
    }

    /**
     * Writes one object per chain involving srcRef. Each holds the duplicate-reference sources, if
     * any, and the ids and numbers of entries lying directly in that item.
     */
    fun countersForSrc(srcRef: String, o: IJsonSerial) {
        o.obj {
            for (chain in chains.keys) {
                val counterItem = chain.srcInvolved[srcRef]
                if (counterItem != null) {
                    k(chain.chainId).obj {
                        if (!counterItem.duplicates.isNullOrEmpty()) {
                            // Lists the parent (or chain start) of the first occurrence, followed
                            // by the parent of each duplicate reference.
                            k("multiAncestorsError").arr {
                                str(counterItem.getParentOrStartChain(chain).srcUri)
                                if (counterItem.duplicates != null) {
                                    for (dup in counterItem.duplicates!!) {
                                        str(dup.getParentOrStartChain(chain).srcUri)
                                    }
                                }
                            }
                        }
                        k("ids").obj {
                            // The depth counter skips entries of nested items and stops at this
                            // item's own end. Example: A, e1, B, e2, End(B), e3, End(A) emits e1
                            // and e3; End(A) drives depth to -1. Duplicate markers match no branch
                            // and are passed over.
                            var counterChain: ICounterNode? = counterItem.next
                            var inOtherItem = 0
                            while (null != counterChain) {
                                if (counterChain is ICounterEntry) {
                                    val entry = counterChain
                                    if (inOtherItem == 0) {
                                        k(entry.entryId).num(entry.number)
                                    }
                                } else if (counterChain is ICounterItem) {
                                    inOtherItem++
                                } else if (counterChain is ICounterItemEnd) {
                                    --inOtherItem
                                    if (inOtherItem < 0) break
                                }
                                counterChain = counterChain.next
                            }
                        }
                    }
                }
            }
        }
    }

    fun findCounter(number: Int, chainId: String?): String? {
        // With a null chainId, any chain matches. ConcurrentHashMap iteration order is
        // unspecified, so which chain is picked among several matches is not fixed.
        val chain = chains.keys.firstOrNull { it -> chainId == null || it.chainId == chainId }
        if (chain != null) {
            // Walks the whole chain, nested items included, since numbers run chain-wide. The
            // result is the containing item's srcUri with entryId appended as a fragment.
            var current: ICounterNode? = chain
            while (current != null) {
                if (current is ICounterEntry && current.number == number) {
                    return SrcFeaturePaths.appendFragment(current.getParentOrStartChain(chain).srcUri, current.entryId)
                }
                current = current.next
            }
        }
        return null
    }

    /**
     * Compute title for wspItem, and complete subItems map if any sub item contribute to this title.
     */
    fun fillTitles(wspItem: IItem, subItems: MutableMap<String, String>): String? {
        // The last non-null title wins. Within a chain, the range title overrides entry titles,
        // and later chains override earlier ones.
        var rtn: String? = null
        val keySet: Set<CounterChain?> = chains.keys
        for (chain in keySet) {
            val currentItem = chain!!.srcInvolved[wspItem.getSrcRef()]
            if (currentItem != null) {
                var currentCounter: ICounterNode? = currentItem.next
                // Holds the first and last numbers found directly in the item. Example: entries 3,
                // 4 and 7 give [3, 7]. With no direct entry it stays null, and buildRangeItemTitle
                // receives null bounds.
                var minMax: IntArray? = null
                var inOtherItem = 0
                while (null != currentCounter) {
                    if (currentCounter is ICounterEntry) {
                        if (inOtherItem == 0) {
                            minMax = if (minMax == null) {
                                intArrayOf(currentCounter.number, currentCounter.number)
                            } else intArrayOf(minMax[0], currentCounter.number)
                            val cTitle = chain.conf.buildTitle(wspItem, currentCounter.entryId, currentCounter.number, subItems)
                            if (cTitle != null) rtn = cTitle
                        }
                    } else if (currentCounter is ICounterItem) {
                        inOtherItem++
                    } else if (currentCounter is ICounterItemEnd) {
                        --inOtherItem
                        if (inOtherItem < 0) break
                    }
                    currentCounter = currentCounter.next
                }
                val itemTitle = chain.conf.buildRangeItemTitle(wspItem, minMax?.get(0), minMax?.get(1), wspItem.getTitle())
                if (itemTitle != null) rtn = itemTitle
            }
        }
        return rtn
    }

    /**
     * Parent state saved when descending into a referenced source: the item to return to, the
     * element to resume from in the parent document, and the parent's change flag.
     */
    internal class BuildStackChain(val counterItem: ICounterItem, val fromElt: Node, val numChanged: Boolean)

    /**
     * Given a start node of a chain, in startSrcRef document, create a new chain (chain are static, not linked)
     */
    protected fun createChain(chain: CounterChain, start: Node, wspRoot: IWspSrc?, srcToNotif: HashSet<String>) {
        /**
         * Registered before building so the chain replaces any previous entry equal to it,
         * including on a rebuild after a failed update. The old entry is removed first, since a put
         * keeps an equal key and the readers go through the keys.
         */
        chains.remove(chain)
        chains[chain] = chain
        /**
         * Cursor in the current document. findNextNode reports either a reference or an entry
         * after it and moves the cursor there; when neither callback fires, the current document
         * is exhausted.
         */
        var fromElt: Node = start
        /**
         * One counter for the whole chain, so numbering continues across sub-items. Example: two
         * entries in the start document, one in a referenced source, then one more give 1, 2, 3,
         * 4.
         */
        var nEntry = 0
        var prevCounter: ICounterNode? = chain
        var currentItem: ICounterItem? = chain
        val buildStack = ArrayList<BuildStackChain>()
        var numChanged = false
        while (true) {
            var refUri: String? = null
            var entryId: String? = null
            chain.conf.findNextNode(chain.chainId, fromElt, { r: String, n: Node ->
                refUri = r
                fromElt = n
            }, { e: String, n: Node ->
                entryId = e
                fromElt = n
            })
            if (refUri != null) {
                val nodeCounted = SrcFeatureIds.findNodeByRefUri(wspRoot, refUri)  // ! normalement le src est en cache
                // When the ref cannot be resolved, the raw ref stands in as both the ref and the
                // URI.
                val refUriInWsp = if (nodeCounted != null) SrcFeatureIds.getRefUri(nodeCounted) else refUri
                val uriInWsp = nodeCounted?.srcUri ?: refUri
                val counterItem = CounterItem(refUriInWsp!!, uriInWsp)
                // Only the first reference to a source becomes an item and is descended into.
                // Later ones become CounterItemDup nodes pointing to it, so a source referencing
                // itself or an ancestor is not walked again.
                val exists = chain.srcInvolved.putIfAbsent(refUriInWsp, counterItem)
                if (exists == null) {
                    prevCounter!!.next = counterItem
                    prevCounter = counterItem
                    val dom = (SrcFeatureCachedObjects.getCachedDom(nodeCounted, false)?.cache as Document?)
                    // Push before descending; the matching pop happens when the sub-document runs
                    // out of nodes.
                    buildStack.add(BuildStackChain(currentItem!!, fromElt, numChanged)) // on lock currentItem (unlock in recurtion)
                    currentItem = counterItem
                    // With no cached DOM, the new item is closed at once, as updateChain does, and
                    // the walk goes on after the reference.
                    if (dom != null) { // Src in cache, if false (not in cach), next endItem, will be tag duplicate when ref to this item
                        fromElt = dom.documentElement
                    } else {
                        // Without a DOM, the item is closed at once and the walk resumes in the
                        // parent from the reference element.
                        prevCounter!!.next = CounterItemEnd(counterItem)
                        prevCounter = prevCounter.next
                        currentItem = buildStack.removeLast().counterItem
                    }
                } else {
                    val duplicateItem = CounterItemDup(exists)
                    srcToNotif.add((duplicateItem.first).srcUri)    // to signify that is not normal item
                    prevCounter!!.next = duplicateItem
                    prevCounter = prevCounter.next
                }
            } else if (entryId != null) {
                prevCounter!!.next = CounterEntry(entryId!!, ++nEntry) // start at 1
                prevCounter = prevCounter.next
                // In this builder the flag means an entry was emitted at this level or above. It
                // is saved on descent and restored on return.
                if (!numChanged) numChanged = true
            } else {
                // End of the current document. Inside a sub-item, close it and restore the
                // parent's cursor and flag. At top level, the chain is complete.
                if (buildStack.isNotEmpty()) {
                    prevCounter!!.next = CounterItemEnd(currentItem!!)
                    prevCounter = prevCounter.next
                    if (numChanged) srcToNotif.add(currentItem!!.srcUri)
                    val pop = buildStack.removeLast()
                    currentItem = pop.counterItem
                    fromElt = pop.fromElt // Ref in subitem
                    numChanged = pop.numChanged
                } else {
                    break
                }
            }
        }
        if (numChanged) srcToNotif.add(chain.srcUri)    // OK even if unaffected wsp counter (no problem)
        if (checkIntegrity) {
            checkChainIntegrity(chain)
        }
    }

    override fun stopSvc(pNextSteps: List<IService.ISvcCycleChainedStep?>?) {
        // Stops and releases the queue; later events find tasks null and are ignored.
        tasks?.let { it.stop(); tasks = null }
    }

    override fun newDialog(): ISvcDialog? {
        return WspSvcCounterDialog(this)
    }

    override fun onUriChanged(pEvent: IUriChange) {
        // Only update and remove events matter. A source is queued when some chain involves it and
        // it is not already waiting in the queue.
        if (pEvent.typeEvent == UriEventType.TYPE_EVENT_UPDT || pEvent.typeEvent == UriEventType.TYPE_EVENT_RM) {
            val srcRef = pEvent.srcId ?: pEvent.srcUri
            if (tasks?.contains(srcRef) == false) {  // Chain may require update, check
                for (c in chains.keys) {
                    if (c.srcInvolved.containsKey(srcRef)) {
                        tasks?.add(srcRef);
                        break;
                    }
                }
            }
        }
    }

    override fun onBeforeChangeItemCache(pItemCache: XItemCache?, pNewValues: IItem?) {
        val newValues = pNewValues ?: return
        for (conf in counterConfigs.asFrozenList()) {
            // Any item whose definition may hold a chain start is queued by srcUri, once for each
            // matching config, with no contains check. The cast throws if the item is not an
            // IItemDef.
            if (conf.couldContainStartChain(newValues as IItemDef)) {
                tasks?.add(newValues.srcUri);
            }
        }
    }

    override fun onBeforeRemoveItemCache(pItemCache: XItemCache?, pFailedValues: IItem?) {
    }
}

/**
 * Process-wide flag shared by every instance. It enables checkChainIntegrity after each build or
 * update, and the JSON dump.
 */
var checkIntegrity = false

/**
 * Check the integrity of a CounterChain.
 * If the chain is corrupted, it throws an exception.
 */
fun checkChainIntegrity(chain: CounterChain) {
  // Seeded with the chain start, so a nested item with the start's srcRef counts as referenced
  // twice.
  val items: MutableMap<String, ICounterNode> = mutableMapOf(chain.srcRef to chain)
  var curr: ICounterNode? = chain.next
  val stack: MutableList<ICounterNode> = mutableListOf()
  val dups = mutableListOf<ICounterItemDup>()
  val dupsCounts = mutableMapOf<ICounterItem, Int>()
  var number = 0
  while(curr != null) {
    when(curr) {
      is ICounterEntry -> {
        // Entry numbers must run 1, 2, 3… with no gap across the whole chain, nested items
        // included.
        if(curr.number != ++number) throw Exception("Wrong number")
      }
      is ICounterItem -> {
        if(items.put(curr.srcRef, curr) != null) throw Exception("Item referenced twice")
        if(chain.srcInvolved[curr.srcRef] !== curr) throw Exception("CounterChain.srcInvolved entry differs from item in chain")
        stack.add(curr)
        curr.duplicates?.takeIf { it.isNotEmpty() }?.let { dupsCounts.put(curr, it.size) }
      }
      is ICounterItemEnd -> {
        // Ends must close items in last-opened order. An end with no open item throws from
        // removeLast on the empty list.
        if(stack.removeLast() !== curr.start) throw Exception("Error in CounterItem+CounterItemEnd stack")
      }
      is ICounterItemDup -> {
        dups.add(curr)
      }
    }
    curr = curr.next
  }
  if(stack.isNotEmpty()) throw Exception("CounterItemEnd missing")
  // Each duplicate marker must point to the registered item for its ref and uses up one count from
  // that item's duplicates list. Leftover counts mean the list holds more entries than the chain
  // has markers.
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
  // Includes nested items, since the walk follows next to the end of the chain.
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
  // Renumbers the entries after from, continuing at num + 1. The change flag is kept per item
  // level: it is pushed at an item start and popped at its end. A level that changed notifies its
  // source.
  var num = num
  var prev = from
  var n = from.next
  var numChanged = false
  val stackNumChanged = mutableListOf<Boolean>()
  while(n != null) {
    when(n) {
      is ICounterEntry -> {
        // Once one entry at a level has moved, the rest at that level are renumbered without
        // comparing. Example: num 4 and old numbers 5, 7 give 5 (unchanged), then 6, which sets
        // the flag.
        if(numChanged) n.number = ++num
        else if(n.number != ++num) {
          numChanged = true
          n.number = num
        }
      }
      is ICounterItem -> {
        stackNumChanged.add(numChanged)
        numChanged = false
      }
      is ICounterItemEnd -> {
        if(numChanged) srcToNotif.add(n.start.srcUri)
        // from is usually the end of an item nested somewhere in the chain, so the walk meets ends
        // of enclosing items with no matching push; those pop to false.
        numChanged = if(stackNumChanged.isNotEmpty()) stackNumChanged.removeLast() else false // Allows to underflow the stack and to return false
      }
      is ICounterItemDup -> otherDups.add(OtherDup(n, prev, num))
    }
    prev = n
    n = n.next
  }
  if(numChanged) srcToNotif.add(chain.srcUri)
}

/**
 * Update the node nodeItem.srcInvolved[] of a chain.
 * Compare with the source.
 * This also allows to recount len of the CounterItem/CounterItemEnd in the nodes following the node
 */
fun updateChain(chain: CounterChain, srcRef: String, from: Node?, wspRoot: ISrcNode, srcToNotif: MutableSet<String>) {
  // Ends as the number of the last entry before the item being updated; numbering of the rebuilt
  // branch continues from it.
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
    // The chain is left unchanged when the ref is not found.
    LogMgr.publishException("CounterChain.srcInvolved has srcRef not found in the chain.")
    return
  }
  val nodeItem = n as ICounterItem
  // Store the old sub-nodes branch and put it past the nodeItem
  var endItem: ICounterItemEnd? = null
  // Detaches the old branch. Entries lying directly in the item go to a side list behind a dummy
  // head. Nested items go to oldItems and leave srcInvolved, so they can be registered again.
  // Duplicate markers inside are removed from their targets, which are notified. At the item's own
  // end, the item is linked straight to it.
  var nextNode: ICounterNode? = nodeItem.next
  val oldItems = HashMap<String, ICounterItem>()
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
        chain.srcInvolved.remove(nextNode.srcRef)
      }
      is ICounterItemDup -> {
        nextNode.first.duplicates?.remove(nextNode)
        srcToNotif.add(nextNode.first.srcUri)
      }
      is ICounterItemEnd -> {
        if(nextNode.start === nodeItem) {
          endItem = nextNode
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
  // The old direct entries are compared in order with the new ones to decide whether this item's
  // numbering changed.
  currOldContent = oldContentRoot.next as ICounterEntry?
  do {
    var nextSrcRef: String? = null
    var nextId: String? = null
    if(currFromElt != null) {
      // With a null element, no callback fires, so the loop closes or ends at once and the branch
      // stays empty.
      chain.conf.findNextNode(chain.chainId, currFromElt, { r, n -> nextSrcRef = r; currFromElt = n }) { id, n -> nextId = id; currFromElt = n }
    }
    if(nextSrcRef != null) {
      val nextSrc = SrcFeatureIds.findNodeByRefUri(wspRoot, nextSrcRef!!)
      val subSrcRef = if(nextSrc != null) SrcFeatureIds.getRefUri(SrcFeatureIds.findNodeByRefUri(wspRoot, nextSrcRef!!)) else nextSrcRef!!
      val newItem = CounterItem(subSrcRef, nextSrc.srcUri)
      val firstItem = chain.srcInvolved.putIfAbsent(subSrcRef, newItem)
      // A source that already had a branch under this item is reused through reinjectContent
      // instead of being read again from its DOM. Other first occurrences are dug from the cached
      // DOM.
      if(firstItem == null) {
        // New item, not recorded once => note the first ocurrence
        currNode.next = newItem
        currNode = newItem
        val oldItem = oldItems.remove(subSrcRef)
        if(oldItem != null) {
          // Oldvalue exists => we will build the node from it without digging
          val number = MutableInt(currNumber)
          currNode = reinjectContent(oldItem, chain, newItem, number, oldItems, srcToNotif)
          currNumber = number.fValue
          currNode.next = CounterItemEnd(newItem)
          currNode = currNode.next!!
        } else {
          // Dig the src
          val cachedDom = SrcFeatureCachedObjects.getCachedDom(nextSrc, false)
          val doc = cachedDom?.cache as Document?
          buildStack.add(BuildStackChain(currItem, currFromElt!!, hasNumChanged))
          currItem = newItem
          // A missing DOM gives a null element, so the next round finds nothing and closes this
          // item.
          currFromElt = doc?.documentElement
        }
      } else {
        currNode.next = CounterItemDup(firstItem).also { srcToNotif.add(it.first.srcUri) }
        currNode = currNode.next!!
      }
    } else if(nextId != null) {
      currNode.next = CounterEntry(nextId!!, ++currNumber)
      currNode = currNode.next!!
      // A change is flagged when a direct entry differs in id or number from the old one at that
      // position, when it is extra, or when an entry appears inside a dug sub-item.
      if(!hasNumChanged) {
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
  // Reattaches the original end and renumbers everything after it, starting from the branch's last
  // number.
  if(hasNumChanged) srcToNotif.add(nodeItem.srcUri)
  currNode.next = endItem
  if(endItem != null) recountFrom(chain, endItem, currNumber, otherDups, srcToNotif)

  // Clean baddup
  otherDups.forEach { d ->
    val srcRef = d.dup.first.srcRef
    val notUsed = oldItems.remove(srcRef)
    if(notUsed != null) {
      val newSub = CounterItem(notUsed.srcRef, notUsed.srcUri)
      if(chain.srcInvolved.putIfAbsent(srcRef, newSub) == null) {
        d.dup.first.duplicates?.remove(d.dup)
        // d.prev.next is overwritten, so the duplicate marker drops out of the chain in favour of
        // the new item.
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
  // Sources that are neither reused nor promoted have left the chain; they are notified so their
  // counters are refreshed.
  oldItems.values.forEach { srcToNotif.add(it.srcUri) }

  if(checkIntegrity) checkChainIntegrity(chain)
}

/**
 * Moves an old branch under a new item. Old entry nodes are reused and renumbered from prevNumber.
 * Each nested old item is recreated recursively if still unregistered, or becomes a duplicate
 * marker otherwise. The last node is returned, and the caller appends the end.
 */
fun reinjectContent(oldItem: ICounterItem, chain: CounterChain, inNode: ICounterItem, prevNumber: MutableInt,
                    oldItems: HashMap<String, ICounterItem>, srcToNotif: MutableSet<String>): ICounterNode {
  var currNode: ICounterNode = inNode
  var nextNode: ICounterNode? = oldItem.next
  var numChanged = false
  while(nextNode != null) {
    when(nextNode) {
      is ICounterEntry -> {
        // prevNumber is shared across the recursion and with the caller, so numbering continues
        // through nested reinjections.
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
        // Becomes a duplicate marker when the nested source is not waiting in oldItems or is
        // already registered in srcInvolved.
        if(oldSub == null || newSub == null || chain.srcInvolved.putIfAbsent(srcRef, newSub) != null) { // oldSub has not been put in the new node => from srcInvolved
          currNode.next = CounterItemDup(chain.srcInvolved[srcRef]!!).also { srcToNotif.add(it.first.srcUri) }
          currNode = currNode.next!!
        } else {
          currNode.next = newSub
          currNode = reinjectContent(oldSub, chain, newSub, prevNumber, oldItems, srcToNotif)
          currNode.next = CounterItemEnd(newSub)
          currNode = currNode.next!!
        }
        // After an old nested item is handled, the walk skips forward over its nodes to the
        // following end node.
        if(nextNode is ICounterItem) {
          while(nextNode !is ICounterItemEnd) nextNode = nextNode!!.next
        }
      }
      is ICounterItemEnd -> {
        // At its own end, the old item is linked straight to that end, leaving its old branch
        // detached, and the walk stops.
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
