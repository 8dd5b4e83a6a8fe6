/*
 * Writes a question for the user into the HTML JSON output.
 */
package eu.velvevo.wsp.service.scenario

interface IScenarioQueryUser {
  fun makeQuery(s:IBuildingScenario, jsonHtml: HtmlJsonSerial)
}
