package eu.velvevo.kdo.example

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoerStart
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.wsp.service.scenario.EScenarioUserMsgLevel
import eu.velvevo.wsp.service.scenario.HtmlJsonSerial
import eu.velvevo.wsp.service.scenario.IBuildingScenario
import eu.velvevo.wsp.service.scenario.IScenarioExchangeUser
import eu.velvevo.wsp.service.scenario.ScenarioUserMsg
import eu.velvevo.wsp.service.scenario.buildingScenario
import eu.velvevo.wsp.service.scenario.tag

/**
 * Start doer of the example model in a scenario (service scenario, `<gen startDoer>`): the root item
 * of the scenario workspace asks the user one query, the name of the site.
 */
class ExScenarioStart : IDoerStart {
  override fun start(root: IMaterial, c: DoCtx) {
    c.buildingScenario.addUserExchange(ExAskSiteName())
  }
}

/**
 * The query (an input "siteName") and its answer: the name (a string; without an answer, as in the build
 * at start-up, the name persisted before, else "default") is kept in the persisted states and served as UI data "site".
 */
class ExAskSiteName : IScenarioExchangeUser {
  override fun makeQuery(s: IBuildingScenario, jsonHtml: HtmlJsonSerial) {
    jsonHtml.tag("input", { it.att("name", "siteName") })
  }

  override fun onUserResponse(s: IBuildingScenario, resp: Map<String, Any?>?) {
    val name = resp?.get("siteName") as String? ?: s.oldScenario.persistStates["siteName"] as String? ?: "default"
    s.newScenario.persistStates["siteName"] = name
    s.newScenario.jsonToUiData("site") { obj(mapOf("siteName" to name)) }
    s.msgsForUser.add(ScenarioUserMsg(EScenarioUserMsgLevel.info, "Site $name"))
  }
}
