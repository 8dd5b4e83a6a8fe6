package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;

/**
 * A service of one workspace, declared for a workspace type or a workspace option.
 */
public interface IWspService {

  String getSvcCode();

  IHWorkspace getWorkspace();

  interface IWspServiceInternal extends IWspService {
    /** Where a service is cloned from: the workspace type's declaration or an option's. */
    enum ECloneAndInitFrom {
      master, option
    }

    /**
     * The service the workspace pWsp keeps, from this one loaded for it: by default a clone bound
     * to pWsp, which subclasses may give its own state.
     */
    IWspServiceInternal cloneFromWspMaster(IHWorkspace.IWorkspaceInternal pWsp);

    /**
     * Called on a service of a workspace option when the workspace type already has a service of
     * the same code (the master): merges this one into it and returns the service the workspace
     * keeps.
     */
    IWspServiceInternal overrideServiceInMaster(IWspServiceInternal pSvcInMaster);
  }
}
