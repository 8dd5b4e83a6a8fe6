/*
 * Handles the user's response map, which may be null.
 */
package eu.velvevo.wsp.service.scenario

interface IScenarioRespUserHandler {
  fun onUserResponse(s:IBuildingScenario, resp: Map<String,Any?>?)
}
