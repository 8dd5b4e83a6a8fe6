package eu.velvevo.wsp.wspsvc.counter

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.m.bdp.item.IUriChange
import com.velvevo.m.bdp.item.IUriChangeListener
import com.velvevo.m.bdp.item.UriEventType
import com.velvevo.m.bdp.item.fs.XItemCache
import com.velvevo.src.ISrcContent
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import com.velvevo.src.feature.ids.SrcFeatureIds
import com.velvevo.src.feature.paths.SrcFeaturePaths

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.util.collections.SecuredBag
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.wsp.item.IItem
import eu.velvevo.wsp.item.IItemDef
import eu.velvevo.wsp.item.IWspSrc
import eu.velvevo.wsp.repos.hooks.IChangeItemCache
import eu.velvevo.wsp.service.wspworking.SvcWspWorking
import eu.velvevo.wsp.wspsvc.IWspService
import eu.velvevo.wsp.wspsvc.WspSvcBase

import java.util.concurrent.ConcurrentHashMap

import org.w3c.dom.Document
import org.w3c.dom.Node

open class WspSvcCounter(pSvcCode: String) : WspSvcBase(pSvcCode), IChangeItemCache, IUriChangeListener {
    var svcWspWorkingCode: String? = null
    var svcWspWorking: SvcWspWorking? = null

    var counterConfigs: SecuredBag<ICounterConfig> = SecuredBag<ICounterConfig>()
    var updateWspItemTitles: Boolean = true;

    lateinit var chains: ConcurrentHashMap<CounterChain, CounterChain>
    private var tasks: TasksQueue<String>? = null

    override fun cloneFromWspMaster(pWsp: IHWorkspace.IWorkspaceInternal?): IWspService.IWspServiceInternal? {
        val rtn = super.cloneFromWspMaster(pWsp);
        val threadExclusif = rtn as WspSvcCounter;
        // Each clone starts with its own empty chain map, filled only as updates are computed.
        threadExclusif.chains = ConcurrentHashMap();
        return rtn
    }

    override fun initAndLinkSvcs() {
        svcWspWorkingCode?.let { svcWspWorking = getUniverse().getService(it) as SvcWspWorking? }
        (workspace as IHWorkspace.IWorkspaceInternal).registerHook(IChangeItemCache::class.java, this)
        workspace.addItemUpdatesListener(this, false)
    }

    override fun startSvc(pNextSteps: List<IService.ISvcCycleChainedStep?>) {
        // Updates arriving before start or after stop are ignored, since tasks is null then. Any
        // Throwable from a batch is logged so it does not reach the queue.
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
        // A source touched by several chains or updates is notified once.
        val srcToNotif = HashSet<String>()    // Set for avoiding double send ...
        wspRoot = fWsp.findNodeByUri("")
        for (srcRef in updates) {
            val src = SrcFeatureIds.findNodeByRefUri(wspRoot, srcRef)
            val srcRef2 = SrcFeatureIds.getRefUri(src);
            val wspItem = src.getAspect(IWspSrc.ITEMDEF_ASPECT_TYPE) as IItemDef?
            val dom = (SrcFeatureCachedObjects.getCachedDom(src as ISrcContent?, false)?.cache as Document?)

            // Add / update Chains
            if (dom != null) {
                for (conf in counterConfigs.asFrozenList()) {
                    if (conf.couldContainStartChain(wspItem!!)) {
                        conf.findAllChains(dom) { chainId, elt ->      // For all start chain in this src (May Mutli for same src and same chainId)
                            val newChain = CounterChain(srcRef2, src.srcUri, chainId, conf);
                            val oldChain = chains.get(newChain)
                            if (oldChain != null) {     // Chain already exist
                                try {
                                    srcToNotif.add(wspItem.srcUri)
                                    updateChain(oldChain, srcRef2, elt, wspRoot!!, srcToNotif);
                                } catch (e: Exception) {
                                    // An incremental update that throws is logged and the chain is
                                    // rebuilt from its start element.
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
                // Without a DOM the source is treated as removed: chains started in it are dropped
                // and the sources after it are notified.
                val it = chains.keys.iterator();
                while (it.hasNext()) {
                    val chain = it.next()
                    if (srcRef2 == chain.srcRef) {
                        it.remove()
                        addNextSrcRefs(chain, srcToNotif)
                    }
                }
            }

            // Update included src
            val setKeys = chains.keys
            for (chain in setKeys) {
                // Chains starting in this source were already handled above.
                if (srcRef2 == chain.srcRef) continue   // already processed
                if (chain.srcInvolved.containsKey(srcRef2)) {
                    try {
                        srcToNotif.add(wspItem!!.srcUri)
                        // dom may be null here when the included source was removed; updateChain
                        // gets a null element.
                        updateChain(chain, srcRef2, dom?.documentElement, wspRoot!!, srcToNotif);
                    } catch (e: Exception) {
                        LogMgr.publishException(e)
                        // On failure the whole chain is rebuilt from its start source, or dropped
                        // if that source has no cached DOM.
                        val srcRoot = SrcFeatureIds.findNodeByRefUri(wspRoot, chain.srcRef)
                        val rootDom = (SrcFeatureCachedObjects.getCachedDom(srcRoot as ISrcContent?, false)?.cache as Document?)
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
        if (srcToNotif.isNotEmpty()) {     // Notify wsp working + update wsp cache items titles
            notifyUpdates(srcToNotif)
        }
        if (checkIntegrity) {    // For dev debug purpose
            val sw = chains2JsonForDebug(chains, JsonSerial());
            println(sw.out);
        }
    }

    fun notifyUpdates(forItems: Set<String>) {
        if (updateWspItemTitles) {
            for(srcUri in forItems) {
                val subItems = HashMap<String, String>()
                val wspItem = fWsp.hGetItem(srcUri)
                if (wspItem != null) {
                    val newTitle = fillTitles(wspItem, subItems);
                    if (newTitle != null || subItems.isNotEmpty()) {
                        // Titles are pushed only to items present in the workspace item cache.
                        val iCache = fWsp.cachedItems.get(srcUri);
                        iCache?.forceAsyncTitles(newTitle, subItems);
                    }
                }
            }
        }
        svcWspWorking?.let { svc ->
            for (srcUri in forItems) {
                val clients = svc.getWspClients(fWsp.hGetCodeWorkspace(), srcUri);
                if (clients!!.isNotEmpty()) {
                    val msg = StringBuilder();
                    val thisApply = JsonSerial(msg);
                    // One message is built per source and sent to every client watching it.
                    thisApply.obj {
                        svc.wsExecFrame.initMsg(thisApply, svcCode);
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

    fun countersForSrc(srcRef: String, o: IJsonSerial) {
        o.obj {
            for (chain in chains.keys) {
                val counterItem = chain.srcInvolved[srcRef]
                if (counterItem != null) {
                    k(chain.chainId).obj {
                        if (!counterItem.duplicates.isNullOrEmpty()) {
                            k("multiAncestorsError").arr {
                                // The item's own parent comes first, then the parent of each
                                // duplicate reference.
                                str(counterItem.getParentOrStartChain(chain).srcUri)
                                if (counterItem.duplicates != null) {
                                    for (dup in counterItem.duplicates!!) {
                                        str(dup.getParentOrStartChain(chain).srcUri)
                                    }
                                }
                            }
                        }
                        k("ids").obj {
                            var counterChain: ICounterNode? = counterItem.next
                            // Depth of nested items: entries between a sub-item and its ItemEnd
                            // belong to that sub-item and are skipped. Depth -1 means this item's
                            // own end. Example: Entry1, Item B, Entry2, End B, Entry3, End A gives
                            // ids 1 and 3.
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
        // With a null chainId the first chain in map iteration order is used, and that order is
        // not defined.
        val chain = chains.keys.firstOrNull { it -> chainId == null || it.chainId == chainId }
        if (chain != null) {
            var current: ICounterNode? = chain
            while (current != null) {
                if (current is ICounterEntry && current.number == number) {
                    // Returns the entry's source URI with the entry id as fragment.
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
        var rtn: String? = null
        val keySet: Set<CounterChain?> = chains.keys
        for (chain in keySet) {
            val currentItem = chain!!.srcInvolved[wspItem.getSrcRef()]
            if (currentItem != null) {
                var currentCounter: ICounterNode? = currentItem.next
                var minMax: IntArray? = null
                // Same depth walk as countersForSrc: only entries held directly by this item
                // count, and the walk stops at its own ItemEnd.
                var inOtherItem = 0
                while (null != currentCounter) {
                    if (currentCounter is ICounterEntry) {
                        if (inOtherItem == 0) {
                            // Numbers only grow along the chain, so the first kept entry gives the
                            // min and the last gives the max, e.g. entries 4, 7, 9 give [4, 9].
                            minMax = if (minMax == null) {
                                intArrayOf((currentCounter as ICounterEntry).number, (currentCounter as ICounterEntry).number)
                            } else intArrayOf(minMax[0], (currentCounter as ICounterEntry).number)
                            val cTitle = chain.conf.buildTitle(wspItem, (currentCounter as ICounterEntry).entryId, (currentCounter as ICounterEntry).number, subItems)
                            // The last non-null entry title wins, and a non-null range title below
                            // replaces it; a later chain in the map overrides an earlier one.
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
     * Saved walk state for one level of nesting in createChain.
     */
    private class BuildStackChain(val counterItem: ICounterItem, val fromElt: Node, val numChanged: Boolean)

    /**
     * Given a start node of a chain, in startSrcRef document, create a new chain (chain are static, not linked)
     */
    protected fun createChain(chain: CounterChain, start: Node, wspRoot: IWspSrc?, srcToNotif: HashSet<String>) {
        /**
         * Registered before building so the chain replaces any previous entry equal to it,
         * including on a rebuild after a failed update.
         */
        chains[chain] = chain
        var fromElt: Node = start
        var nEntry = 0
        var prevCounter: ICounterNode? = chain
        var currentItem: ICounterItem? = chain
        val buildStack = ArrayList<BuildStackChain>()
        var numChanged = false
        while (true) {
            var refUri: String? = null
            var entryId: String? = null
            // findNextNode reports a reference, an entry, or neither; neither means the current
            // document has no further node for this chain.
            chain.conf.findNextNode(chain.chainId, fromElt, { r: String, n: Node ->
                refUri = r
                fromElt = n
            }, { e: String, n: Node ->
                entryId = e
                fromElt = n
            })
            if (refUri != null) {
                val nodeCounted = SrcFeatureIds.findNodeByRefUri(wspRoot, refUri)  // ! normalement le src est en cache
                val refUriInWsp = if (nodeCounted != null) SrcFeatureIds.getRefUri(nodeCounted) else refUri
                val uriInWsp = nodeCounted?.srcUri ?: refUri
                val counterItem = CounterItem(refUriInWsp!!, uriInWsp)
                // putIfAbsent keeps one CounterItem per source in a chain; a second reference to
                // the same source is linked as a CounterItemDup and not descended into again, so a
                // source included twice (or in a cycle) cannot make the walk loop forever.
                val exists = chain.srcInvolved.putIfAbsent(refUriInWsp, counterItem)
                if (exists == null) {
                    prevCounter!!.next = counterItem
                    prevCounter = counterItem
                    val dom = (SrcFeatureCachedObjects.getCachedDom(nodeCounted as ISrcContent?, false)?.cache as Document?)
                    // The parent item, resume point and flag are saved so the walk can return
                    // after the sub-document is finished.
                    buildStack.add(BuildStackChain(currentItem!!, fromElt, numChanged)) // on lock currentItem (unlock in recurtion)
                    currentItem = counterItem
                    // With no cached DOM, fromElt stays on the reference node and the new item
                    // remains current.
                    if (dom != null) { // Src in cache, if false (not in cach), next endItem, will be tag duplicate when ref to this item
                        fromElt = dom.documentElement
                    }
                } else {
                    val duplicateItem = CounterItemDup(exists)
                    srcToNotif.add((duplicateItem.first).srcUri)    // to signify that is not normal item
                    prevCounter!!.next = duplicateItem
                    prevCounter = prevCounter.next
                }
            } else if (entryId != null) {
                // nEntry is never reset when descending, so entries are numbered 1, 2, 3… across
                // the whole chain, nested sources included, in document walk order.
                prevCounter!!.next = CounterEntry(entryId!!, ++nEntry) // start at 1
                prevCounter = prevCounter.next
                if (!numChanged) numChanged = true
            } else {
                // Closing a nested item restores the parent's state and resumes after the
                // reference; at top level the chain is complete.
                if (buildStack.isNotEmpty()) {
                    prevCounter!!.next = CounterItemEnd(currentItem!!)
                    prevCounter = prevCounter.next
                    // An item is notified only when it directly held an entry, because numChanged
                    // is restored to the parent's value on pop.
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
        // After stop, events no longer queue work.
        tasks?.let { it.stop(); tasks = null }
    }

    override fun newDialog(): ISvcDialog? {
        return WspSvcCounterDialog(this)
    }

    override fun onUriChanged(pEvent: IUriChange) {
        if (pEvent.typeEvent == UriEventType.TYPE_EVENT_UPDT || pEvent.typeEvent == UriEventType.TYPE_EVENT_RM) {
            // srcId is preferred because chains key their sources by ref URI.
            val srcRef = pEvent.srcId ?: pEvent.srcUri
            // Only sources already involved in a chain are queued here; sources that may start a
            // chain are queued from onBeforeChangeItemCache.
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
            if (conf.couldContainStartChain(newValues as IItemDef?)) {
                // Queued once per matching config.
                tasks?.add(newValues.srcUri);
            }
        }
    }

    override fun onBeforeRemoveItemCache(pItemCache: XItemCache?, pFailedValues: IItem?) {
    }
}
