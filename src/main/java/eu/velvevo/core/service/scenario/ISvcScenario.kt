package eu.velvevo.core.service.scenario

import eu.velvevo.commons.util.collections.SecuredBag

/**
 * A service that holds the current scenario and tells its listeners when it changes.
 */
interface ISvcScenario {
  val listeners: SecuredBag<IScenarioListener>
  val currentScenario: IScenario
}
