package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.universe.IUniverse;

import java.util.List;

/**
 * Base of the workspace services. The loader declares a master in the universe
 * (declareMasterInUniverse): each workspace, when it is built, gets a clone of it
 * (cloneFromWspMaster), then links and starts it. HTTP requests reach the clone of a workspace at
 * <code>/s/&lt;code&gt;?param=&lt;workspace code&gt;</code> through a WspSvcAccess declared under
 * the same code.
 */
public abstract class WspSvcBase extends SvcBase implements IWspService.IWspServiceInternal, Cloneable {
  /** The ext point list of the universe holding the masters. */
  public static final String EXTPOINT_wspSvcMasters = "wspSvc:masters";

  protected String fCode;
  protected String fInitType;
  protected IHWorkspace.IWorkspaceInternal fWsp;

  public WspSvcBase(String pCode) {
    fCode = pCode;
    fSvcCode = pCode;
    fInitType = getClass().getName();
  }

  @Override
  public String getSvcCode() {
    return fCode;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWsp;
  }

  /** Declares this master: cloned in each workspace of the repository pReposCode, reached by HTTP. */
  public void declareMasterInUniverse(IUniverse pUniverse, String pReposCode) {
    fUniverse = pUniverse;
    pUniverse.getExtPoints().addToList(EXTPOINT_wspSvcMasters, fCode, 0, this, 0f, false);
    new WspSvcAccess(pReposCode).declareInUniverse(pUniverse, fCode);
  }

  @Override
  public IWspService.IWspServiceInternal cloneFromWspMaster(IHWorkspace.IWorkspaceInternal pWsp) {
    try {
      WspSvcBase vClone = clone(ECloneAndInitFrom.master);
      vClone.fWsp = pWsp;
      return vClone;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  protected WspSvcBase clone(ECloneAndInitFrom pCloneAndInitFrom) throws CloneNotSupportedException {
    return (WspSvcBase) super.clone();
  }

  /** By default the option's service replaces the master's one. */
  @Override
  public IWspService.IWspServiceInternal overrideServiceInMaster(IWspService.IWspServiceInternal pSvcInMaster) {
    return this;
  }

  /** pSvc overriding this one; by default pSvc is kept. */
  public IWspService.IWspServiceInternal overrideService(IWspService.IWspServiceInternal pSvc, ECloneAndInitFrom pCloneAndInitFrom) {
    return pSvc;
  }

  @Override
  public void initAndLinkSvcs() {
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
  }

  public void stopSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
  }

  @Override
  public final void stopSvc() {
    stopSvc(null);
  }

  public void writeXml(IXmlWriter pWriter) throws Exception {
    pWriter.writeStartTag("service");
    pWriter.writeAttribute("code", fCode);
    pWriter.writeAttribute("type", fInitType);
    pWriter.writeEndEmptyTag();
  }
}
