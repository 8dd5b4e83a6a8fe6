package eu.velvevo.core.service.scenario

/**
 * A scenario: the configuration that a scenario service built and committed.
 */
interface IScenario
