/*
 * A user message that has a severity level and renders itself as HTML JSON.
 */
package eu.velvevo.wsp.service.scenario

interface IScenarioUserMsg {
  fun getLevel() : EScenarioUserMsgLevel
  fun publish(htmlJson: HtmlJsonSerial)
}
