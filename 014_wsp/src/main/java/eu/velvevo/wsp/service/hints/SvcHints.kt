package eu.velvevo.wsp.service.hints

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcContent
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.wsp.service.SvcWspBase

import java.util.concurrent.atomic.AtomicInteger

class SvcHints : SvcWspBase() {
  /**
   * Shared by every build of this service, so hint ids stay unique across requests, not only
   * within one list.
   */
  val idCounter = AtomicInteger()

  fun buildHints(wsp: IHWorkspace, item: ISrcNode, families: Array<String>?): HintList {
    val doc = SrcFeatureCachedObjects.getCachedDom(item as ISrcContent, false)
    val scope = HintsScope(doc.cache as ICoNode, families)
    val ll = HintList(doc.srcDt)
    // One timestamp, taken before providers run, is stamped on every family of this build.
    val ts = System.currentTimeMillis()

    listProviders(wsp).forEach { provider ->
      provider.buildAllHints(wsp, item, scope) {
        // Each hint gets the next id before it is added; the callback returns null for every hint.
        it.hintId = idCounter.incrementAndGet()
        ll.add(it)
        null
      }
    }

    // Without requested families, the families found in the built hints are used.
    scope.families?.forEach { ll.families.putIfAbsent(it, ts) }
        ?: ll.forEach { hint ->
          hint.familyKey?.let { ll.families.putIfAbsent(it, ts) }
        }
    return ll
  }

  override fun newDialog(): ISvcDialog =
      SvcHintsDialog(this)

  fun listProviders(wsp:IHWorkspace):List<IHintsProvider> =
    wsp.extPoints.getList("hints:providers") ?: emptyList()
}
