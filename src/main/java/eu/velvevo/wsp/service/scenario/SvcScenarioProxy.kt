/*
 * Forwards ISvcScenario calls to a SvcScenario in a sibling universe. The target is found by
 * targetUniverseCd and targetSvcCd, and both codes must be set before the target is first read.
 */
package eu.velvevo.wsp.service.scenario

import eu.velvevo.commons.util.collections.SecuredBag
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import eu.velvevo.core.service.scenario.IScenario
import eu.velvevo.core.service.scenario.IScenarioListener
import eu.velvevo.core.service.scenario.ISvcScenario
import eu.velvevo.core.universe.IUniverse

/**
 * Proxy vers une instance de SvcScenario dans un univers sibling
 */
open class SvcScenarioProxy : SvcBase(), ISvcScenario {
    var targetUniverseCd: String = "chain"
    var targetSvcCd: String = "scenario"
    /**
     * Resolved once, without synchronisation. It throws if the sibling universe is missing (!!) or
     * if the service is not a SvcScenario.
     */
    val target: SvcScenario by lazy(LazyThreadSafetyMode.NONE) {
        (universe.siblingUniverses[targetUniverseCd]!!).getService(targetSvcCd) as SvcScenario
    }

    open override val listeners: SecuredBag<IScenarioListener>
        get() = target.listeners

    override val currentScenario: IScenario
        get() = (target.currentScenario)

    override fun newDialog(): ISvcDialog? {
        return SvcScenarioDialog(target)
    }

    override fun startSvc(pNextSteps: List<IService.ISvcCycleChainedStep>?) {
        (universe as IUniverse.IUniverseInternal).addUniverseEventListener("afterSiblingUniversesInited") { s, o, u, os -> target }
    }
}
