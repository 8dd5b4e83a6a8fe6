package eu.velvevo.wsp.wspsvc;

import eu.velvevo.core.service.IService;

import java.util.List;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.service.SvcBase;

/**
 * Base of the workspace services. A service is loaded for each workspace whose type (or one of
 * whose options) declares it (WspSvcDefs), is bound to that workspace, then linked
 * (initAndLinkSvcs) and started (startSvc). It is not declared in the universe.
 */
public abstract class WspSvcBase extends SvcBase implements IWspService.IWspServiceInternal, Cloneable {
  protected IHWorkspace.IWorkspaceInternal fWsp;
  protected String fCode;
  /** The class the service was declared with. */
  protected String fInitType;

  public WspSvcBase(String pSvcCode) {
    fSvcCode = pSvcCode;
    fCode = pSvcCode;
    fInitType = getClass().getName();
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWsp;
  }

  /** Binds the service to its workspace and to the universe of the workspace's repository. */
  public void initWorkspace(IHWorkspace pWsp) {
    fWsp = (IHWorkspace.IWorkspaceInternal) pWsp;
    fUniverse = pWsp.hGetRepository().getUniverse();
  }

  /** By default the option's service replaces the master. */
  @Override
  public IWspService.IWspServiceInternal overrideServiceInMaster(IWspService.IWspServiceInternal pSvcInMaster) {
    return this;
  }

  @Override
  public IWspService.IWspServiceInternal cloneFromWspMaster(IHWorkspace.IWorkspaceInternal pWsp) {
    try {
      WspSvcBase vClone = clone(ECloneAndInitFrom.master);
      vClone.initWorkspace(pWsp);
      return vClone;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  protected WspSvcBase clone(ECloneAndInitFrom pCloneAndInitFrom) throws CloneNotSupportedException {
    return (WspSvcBase) super.clone();
  }

  /** pSvc declared again for this workspace (pCloneAndInitFrom tells where); by default pSvc is kept. */
  public IWspService.IWspServiceInternal overrideService(IWspService.IWspServiceInternal pSvc, ECloneAndInitFrom pCloneAndInitFrom) {
    return pSvc;
  }

  /** Writes the declaration of the service: &lt;service code type/&gt;. */
  public void writeXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("service");
    pWriter.writeAttribute("code", fCode);
    pWriter.writeAttribute("type", fInitType);
    pWriter.writeEndEmptyTag();
  }

  public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
  }

  @Override
  public void stopSvc() throws Exception {
    stopSvc(null);
  }
}
