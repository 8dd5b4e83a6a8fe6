package eu.velvevo.core.agt;

/**
 * An agent provider for one context: it adds aliases of agent bags to the provider it adapts.
 */
public interface ICtxAdapterAgtProvider extends IAgtProvider {
  void putAliasForAgtBag(String pAlias, IAgtBag pAgtBag);
}
