package eu.velvevo.wsp.service.scenario

/**
 * This final-stage step hands the built scenario to the service for commit.
 */
class CommitScenarioStep: IScenarioStep {
  override fun build(s: IBuildingScenario) {
    s.svc.commitNewScenario(s as BuildingScenario)
  }

}
