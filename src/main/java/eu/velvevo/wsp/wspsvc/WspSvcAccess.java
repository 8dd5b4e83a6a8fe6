package eu.velvevo.wsp.wspsvc;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.repos.IRepository;

import javax.servlet.http.HttpServletRequest;

/**
 * The universe service under the code of a workspace service: a request names the workspace in
 * its <code>param</code> (without it, in the first segment of its residual path), and is handed to a dialog
 * of that workspace's service.
 */
public class WspSvcAccess extends SvcBase {
  protected final String fReposCode;

  public WspSvcAccess(String pReposCode) {
    fReposCode = pReposCode;
  }

  /** The clone of the service in the workspace pWspCode; ScException when there is none. */
  public IService findWspService(String pWspCode) {
    IRepository vRepos = (IRepository) getUniverse().getService(fReposCode);
    IHWorkspace vWsp = vRepos != null && pWspCode != null ? vRepos.getWsp(pWspCode, true) : null;
    if (vWsp == null) throw new ScException("Unknown workspace: " + pWspCode);
    IWspService vSvc = vWsp.getWspService(fSvcCode);
    if (vSvc == null) throw new ScException("No service '" + fSvcCode + "' in workspace " + pWspCode);
    return (IService) vSvc;
  }

  @Override
  public ISvcDialog newDialog() {
    return new AccessDialog(this);
  }

  /** Stands for the dialog of the workspace's service once the params reader knows the workspace. */
  public static class AccessDialog extends SvcDialogBase {
    protected IDialog fInner;

    public AccessDialog(WspSvcAccess pService) {
      super(pService);
    }

    public IDialog getInner() {
      return fInner;
    }

    @Override
    public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
      return new ReaderParamsBase() {
        @Override
        public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResidualPath) throws Exception {
          if (fParam == null && pResidualPath != null) {
            String[] vParts = pResidualPath.split("/", 2);
            fParam = vParts[0];
            pResidualPath = vParts.length > 1 ? vParts[1] : null;
          }
          IDialog vInner = ((WspSvcAccess) fService).findWspService(fParam).newDialog();
          if (vInner == null) throw new UnknownCdActionException(fCdAction);
          // The reader sees the default cdAction when none is given.
          String vCdAction = fCdAction;
          if ((vCdAction == null || vCdAction.isEmpty()) && vInner instanceof SvcDialogBase) vCdAction = ((SvcDialogBase) vInner).getDefaultCdAction();
          vInner.setCdAction(vCdAction);
          vInner.setParam(fParam);
          vInner.setContext(fContext);
          ((ReaderParamsBase) vInner.getParamsInitializer(pExecFrame, pDeclaredInExecFrame)).initDialogFromServlet(vInner, pRequest, pResidualPath);
          fInner = vInner;
        }
      };
    }

    @Override
    public String getDefaultCdAction() {
      return fInner instanceof SvcDialogBase ? ((SvcDialogBase) fInner).getDefaultCdAction() : null;
    }

    @Override
    public boolean isSafeCdAction(String pCdAction) {
      return fInner != null && fInner.isSafeCdAction(pCdAction);
    }

    @Override
    public IDialog executeDialog() throws Exception {
      return fInner.executeDialog();
    }
  }
}
