package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.core.service.SvcBase;

/**
 * Base of the workspace services. A service is loaded for each workspace whose type (or one of
 * whose options) declares it (WspSvcDefs), is bound to that workspace, then linked
 * (initAndLinkSvcs) and started (startSvc). It is not declared in the universe.
 */
public abstract class WspSvcBase extends SvcBase implements IWspService.IWspServiceInternal {
  protected IHWorkspace fWsp;

  public WspSvcBase(String pSvcCode) {
    fSvcCode = pSvcCode;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWsp;
  }

  /** Binds the service to its workspace and to the universe of the workspace's repository. */
  public void initWorkspace(IHWorkspace pWsp) {
    fWsp = pWsp;
    fUniverse = pWsp.hGetRepository().getUniverse();
  }

  /** By default the option's service replaces the master. */
  @Override
  public IWspService.IWspServiceInternal overrideServiceInMaster(IWspService.IWspServiceInternal pSvcInMaster) {
    return this;
  }
}
