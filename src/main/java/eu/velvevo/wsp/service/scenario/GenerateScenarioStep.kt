/*
 * Runs the start doer of the workspace root item, so a scenario's build begins there. It looks up
 * the node for the service's root item URI and reads the start of that node's cached material
 * root. It then creates a fake site manager and a doing context that carries the building
 * scenario. Finally it fetches the configured start doer, initialises it and starts it. A missing
 * root or a missing doer stops the scenario with a fatal error, and the class also serves as the
 * context's dynamic generator.
 */
package eu.velvevo.wsp.service.scenario

import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMsg
import eu.velvevo.kdo.doer.IDoerStart
import eu.velvevo.kdo.gen.IKdoGenInternal
import eu.velvevo.kdo.gen.IKdoStaticGen
import eu.velvevo.kdo.material.IMaterialRoot
import eu.velvevo.kdo.material.MATERIALROOT_ASPECT_TYPE

class GenerateScenarioStep : IScenarioStep, IKdoGenInternal {

  //1. LOAD DOER OF START + INIT SITE MGR
  override fun build(s: IBuildingScenario) {
    val startNode = s.wsp.findNodeByUri(s.svc.wspRootItemUri)
    // A null cached object and a null start both reach the fatal-error branch.
    val mStart = (SrcFeatureCachedObjects.getObject(MATERIALROOT_ASPECT_TYPE, startNode, false) as IMaterialRoot?)?.start ?: run {
      return s.stopWithFatalError(LogMsg("Root item not found: ${s.svc.wspRootItemUri}"))
    }

    val siteMgr = SiteMgrFake()
    val doCtx = ScenarioDoCtx(s, mStart, this)
    // The scenario is stored in the context props, keyed by its interface class.
    doCtx.props.set(IBuildingScenario::class.java, s)
    siteMgr.initSiteMgr(doCtx)

    val doer = doCtx.doer(s.svc.startDoer) as IDoerStart? ?: return s.stopWithFatalError(LogMsg("No doer found: ${s.svc.startDoer}", ILogMsg.LogType.Error))
    // initCtx runs before start, on the same material and context.
    doer.initCtx(mStart, doCtx)
    doer.start(mStart, doCtx)
  }

  //ALGO BITS
  override lateinit var pubRoot: ISrcNode
  val properties = HashMap<String, Any>()


  //IKdoGenInternal
  override val isDynGen: Boolean get() = true
  override val asStaticGen: IKdoStaticGen?
    get() = null

  override fun getProperties(): Iterator<MutableMap.MutableEntry<String, Any>> = properties.iterator()
  override fun getProperty(key: String): Any? = properties[key]
  override fun isDestUriSkipped(destUri: String): Boolean {
    return true
  }
  override fun parentGenDest(): ISrcNode? {
    return null
  }
  override fun resolveDestUri2DestUrl(destUri: String?): String {
    throw Exception("Do not use it!")
  }
}
