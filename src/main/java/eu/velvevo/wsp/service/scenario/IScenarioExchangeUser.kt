/*
 * Pairs a query shown to the user with the handler for the reply.
 */
package eu.velvevo.wsp.service.scenario

interface IScenarioExchangeUser : IScenarioQueryUser, IScenarioRespUserHandler {

}
