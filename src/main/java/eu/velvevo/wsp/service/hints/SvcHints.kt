/*
 * Gathers hints for a workspace item from every provider registered under the "hints:providers"
 * extension point. Each hint gets an id from a counter shared by all calls on the service, and the
 * result is dated with the cached DOM's srcDt. Families are then stamped with one build time.
 */
package eu.velvevo.wsp.service.hints

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.wsp.service.SvcWspBase
import java.util.concurrent.atomic.AtomicInteger

class SvcHints : SvcWspBase() {

    val idCounter = AtomicInteger()

    fun buildHints(wsp: IHWorkspace, item: ISrcNode, families: Array<String>?): HintList {
        val doc = SrcFeatureCachedObjects.getCachedDom(item, false)
        val scope = HintsScope(doc.cache as ICoNode, families)
        val list = HintList(doc.srcDt)

        val now = System.currentTimeMillis()
        listProviders(wsp).forEach {
            // The callback numbers each hint and appends it, so ids keep rising across calls and
            // never restart per list.
            it.buildAllHints(wsp, item, scope) {
                it.hintId = idCounter.incrementAndGet()
                list.add(it)
                it
            }
        }
        // With no family filter, families come from the hints' familyKey values; with a filter,
        // every requested family is listed even when no hint carries it.
        when (val fam = scope.families) {
            null -> list.forEach { hint -> hint.familyKey?.let { list.families.putIfAbsent(it, now) } }
            else -> fam.forEach { list.families.putIfAbsent(it, now) }
        }
        return list
    }

    override fun newDialog(): ISvcDialog {
        return SvcHintsDialog(this)
    }

    fun listProviders(wsp: IHWorkspace): List<IHintsProvider> {
        // When the extension point is missing, the result is an empty list and no hints are built.
        return wsp.extPoints.getList("hints:providers") ?: emptyList()
    }

}
