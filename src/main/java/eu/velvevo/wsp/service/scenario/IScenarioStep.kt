/*
 * One unit of scenario building, run against the building scenario.
 */
package eu.velvevo.wsp.service.scenario

interface IScenarioStep {
  fun build(s: IBuildingScenario)
}
