/*
 * Callback that receives a universe event's code, sender, universe and parameters.
 */
package eu.velvevo.core.universe;

public interface IUnivEventListener {
  void onUniverseEvent(String pCodeEvent, Object pFrom, IUniverse pUniverse, Object... pParams);
}
