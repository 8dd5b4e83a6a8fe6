/*
 * These accessors assume a ScenarioDoCtx; any other DoCtx throws a ClassCastException.
 */
package eu.velvevo.wsp.service.scenario

import eu.velvevo.kdo.doer.DoCtx

val DoCtx.buildingScenario: IBuildingScenario
  get() = (this as ScenarioDoCtx).buildingS

val DoCtx.scenario: MutableScenario
  get() = (this as ScenarioDoCtx).buildingS.newScenario
