package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.core.service.IService;

/**
 * A service of one workspace. A master declared in the universe is cloned for each workspace.
 */
public interface IWspService extends IService {

  IHWorkspace getWorkspace();

  /** What the workspace building its services sees of them. */
  interface IWspServiceInternal extends IWspService {

    /** Where a clone takes its values from. */
    enum ECloneAndInitFrom {
      master, option
    }

    /** The clone of this master for pWsp, null when the workspace gets no such service. */
    IWspServiceInternal cloneFromWspMaster(IHWorkspace.IWorkspaceInternal pWsp);

    /** This service of a workspace option merged into the master's one; returns the service kept. */
    IWspServiceInternal overrideServiceInMaster(IWspServiceInternal pSvcInMaster);
  }
}
