package eu.velvevo.core.service.scenario

/**
 * Told when a scenario service commits a new scenario.
 */
interface IScenarioListener {
  fun afterScenarioChange(newScenario: IScenario, oldScenario: IScenario)
}
