/*
 * Holds the universe and code a service is declared under. declareInUniverse sets both fields
 * before it registers the service with the universe. The dialog and lifecycle methods do nothing,
 * and newDialog answers null until a subclass overrides them.
 */
package eu.velvevo.core.service;

import eu.velvevo.core.universe.IUniverse;

import java.util.List;

/**
 * Base of the services.
 */
public abstract class SvcBase implements IService {
  protected IUniverse fUniverse;
  protected String fSvcCode;

  public String getSvcCode() {
    return fSvcCode;
  }

  public String getSvcUrn() {
    // The URN is the code itself.
    return fSvcCode;
  }

  public IUniverse getUniverse() {
    return fUniverse;
  }

  public void declareInUniverse(IUniverse pUniverse, String pCode) {
    fUniverse = pUniverse;
    fSvcCode = pCode;
    ((IUniverse.IUniverseInternal) pUniverse).declareService(pCode, this);
  }

  public ISvcDialog newDialog() {
    return null;
  }

  public void initAndLinkSvcs() throws Exception {
  }

  public void startSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception {
  }

  public void stopSvc() throws Exception {
  }
}
