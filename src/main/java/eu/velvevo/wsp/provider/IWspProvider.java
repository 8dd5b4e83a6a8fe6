package eu.velvevo.wsp.provider;

import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;

import java.util.List;
import java.util.Map;

/**
 * A provider of workspace definitions.
 */
public interface IWspProvider {

  /** The definition of a workspace, null when there is none. */
  IWspDefinition getWspDefinition(String pWspCode);

  List<IWspDefinition> listWspDefinitions();

  /** Creates a workspace; pParams holds "code" (optional: one is made up) and "title". */
  IWspDefinition createWsp(Map<String, Object> pParams, IWspTypeInst pWspType) throws Exception;

  /** Listeners are called in increasing pOrder. */
  void addWspDefListener(IWspDefListener pListener, int pOrder);

  void removeWspDefListener(IWspDefListener pListener);

  /** This provider seen as pClass, null when it is not one. */
  <T> T getAdapted(Class<T> pClass);
}
