package eu.velvevo.wsp.provider;

/**
 * Told of the events on workspace definitions.
 */
public interface IWspDefListener {

  /** pOrder is the order the listener was added with. */
  void onWspDefEvent(WspDefEvent pEvent, int pOrder);
}
