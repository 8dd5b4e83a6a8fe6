package eu.velvevo.core.agt;

/**
 * A bag of agents: the agents defined by one source, reached through an agent provider.
 */
public interface IAgtBag {
}
