/*
 * Wraps a scenario step and its starting material in a DoCtx, using a fake site manager, the class
 * loader of the root's item type, and the scenario service's universe.
 */
package eu.velvevo.wsp.service.scenario

import eu.velvevo.core.dialog.Context
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.wsp.item.IWspSrc
import eu.velvevo.wsp.objecttype.IItemType

internal class ScenarioDoCtx(
    val buildingS: IBuildingScenario,
    mStart: IMaterial,
    step: GenerateScenarioStep
) : DoCtx(mStart, step, SiteMgrFake(), (mStart.root.srcNode.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE) as IItemType).getClassLoader(), Context().apply {
	setUniverse(buildingS.svc.universe)
})
