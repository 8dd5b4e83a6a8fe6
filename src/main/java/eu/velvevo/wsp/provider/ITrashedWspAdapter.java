package eu.velvevo.wsp.provider;

/**
 * A provider that moves deleted workspaces to a trash, from which they may be restored.
 */
public interface ITrashedWspAdapter {

  IWspDefinition restoreWsp(String pWspCode) throws Exception;
}
