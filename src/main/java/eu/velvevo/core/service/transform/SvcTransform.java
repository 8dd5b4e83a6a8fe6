package eu.velvevo.core.service.transform;

import eu.velvevo.core.service.IService;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.src.transform.ITransformMgr;

/**
 * Access to the transform manager of a universe: the service declared under the code
 * "transform", when it is one.
 */
public class SvcTransform {

  public static final String SVCCODE_transform = "transform";

  /** The transform manager of the universe, null when there is none. */
  public static ITransformMgr getTransformMgr(IUniverse pUniverse) {
    IService vSvc = pUniverse != null ? pUniverse.getService(SVCCODE_transform) : null;
    return vSvc instanceof ITransformMgr ? (ITransformMgr) vSvc : null;
  }
}
