/*
 * Two levels, info and warning, for scenario user messages.
 */
package eu.velvevo.wsp.service.scenario

enum class EScenarioUserMsgLevel {
  info,
  warning
}
