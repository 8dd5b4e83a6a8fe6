package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.HWorkspace;
import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.extpoints.ExtPoints;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.pack.impl.SvcPackMgr;
import eu.velvevo.wsp.provider.IWspDefListener;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.provider.WspDefEvent;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;

import eu.velvevo.wsp.wspsvc.WspSvcBase;
import eu.velvevo.wsp.wspsvc.WspSvcDefs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The repository service: the workspaces of a provider, and a dialog to list, create, update,
 * reload, delete them and export their configuration.
 */
public class SvcRepository extends SvcBase implements IRepository, IRepositoryHandler, IWspDefListener {
  protected IWspProvider fWspProvider;
  protected boolean fServerMode;
  /** The code of the pack service, null for none. */
  protected String fPacksSvcCode;
  protected IPackMgr fPackMgr;
  protected final ExtPoints fExtPoints = new ExtPoints(null);
  protected final Map<String, IHWorkspace> fWsps = new HashMap<>();
  /** The services of the workspaces by type and option, null when none is declared. */
  protected WspSvcDefs fWspSvcDefs;
  /** The modules run on each content written in the workspaces of a type, by type key. */
  protected final Map<String, List<IHModuleGenItem>> fGenItemModules = new HashMap<>();

  public void addGenItemModule(String pWspTypeKey, IHModuleGenItem pModule) {
    fGenItemModules.computeIfAbsent(pWspTypeKey, k -> new java.util.ArrayList<>()).add(pModule);
  }

  /** The modules run on each content written in the workspaces of this type key, never null. */
  public List<IHModuleGenItem> getGenItemModules(String pWspTypeKey) {
    return fGenItemModules.getOrDefault(pWspTypeKey, List.of());
  }

  public WspSvcDefs getWspSvcDefs() {
    return fWspSvcDefs;
  }

  public void setWspSvcDefs(WspSvcDefs pWspSvcDefs) {
    fWspSvcDefs = pWspSvcDefs;
  }

  public void setWspProvider(IWspProvider pWspProvider) {
    fWspProvider = pWspProvider;
    pWspProvider.addWspDefListener(this, 0);
  }

  public void setPacksSvcCode(String pPacksSvcCode) {
    fPacksSvcCode = pPacksSvcCode;
  }

  @Override
  public void initAndLinkSvcs() throws Exception {
    if (fPacksSvcCode != null) {
      IService vSvc = getUniverse().getService(fPacksSvcCode);
      if (!(vSvc instanceof SvcPackMgr)) throw new ScException("Pack service '" + fPacksSvcCode + "' not found for repository '" + getSvcCode() + "'.");
      fPackMgr = ((SvcPackMgr) vSvc).getPackMgr();
    }
  }

  /** The workspaces already there are loaded at start, so that their services see their items. */
  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) throws Exception {
    super.startSvc(pNextSteps);
    for (IWspDefinition vDef : fWspProvider.listWspDefinitions()) getWsp(vDef.getWspCode(), true);
  }

  @Override
  public IPackMgr getPackMgr() {
    return fPackMgr;
  }

  public void setServerMode(boolean pServerMode) {
    fServerMode = pServerMode;
  }

  @Override
  public IRepository getRepository() {
    return this;
  }

  @Override
  public IWspProvider getWspProvider() {
    return fWspProvider;
  }

  @Override
  public synchronized IHWorkspace getWsp(String pWspCode, boolean pLoadIfNeeded) {
    IHWorkspace vWsp = fWsps.get(pWspCode);
    if (vWsp == null && pLoadIfNeeded) {
      IWspDefinition vDef = fWspProvider.getWspDefinition(pWspCode);
      if (vDef == null) return null;
      vWsp = new HWorkspace(this, vDef);
      fWsps.put(pWspCode, vWsp);
      // A workspace whose services fail to load still opens, without them.
      if (fWspSvcDefs != null) {
        try {
          List<WspSvcBase> vSvcs = fWspSvcDefs.loadWspSvcs(vWsp);
          if (vWsp instanceof HWorkspace) {
            ((HWorkspace) vWsp).setWspServices(vSvcs);
            ((HWorkspace) vWsp).loadItems();
          }
        } catch (Exception e) {
          LogMgr.publishException(e, "Loading the services of workspace '%s' failed.", ILogMsg.LogType.Error, pWspCode);
        }
      }
    }
    return vWsp;
  }

  /** A loaded workspace of this repository is always ok: it is loaded at once. */
  @Override
  public IWspHandler getWspHandler(String pWspCode, boolean pLoadIfNeeded) {
    IHWorkspace vWsp = getWsp(pWspCode, pLoadIfNeeded);
    return vWsp == null ? null : new IWspHandler() {
      @Override
      public EWspHandlerStatus getStatus() {
        return EWspHandlerStatus.ok;
      }

      @Override
      public IHWorkspace getWsp() {
        return vWsp;
      }

      /** No migration runs in the background here. */
      @Override
      public IHWorkspace getWspWaitMigr() {
        return vWsp;
      }

      /** The content of these workspaces does not depend on the type's version. */
      @Override
      public boolean isMigrationNeeded() {
        return false;
      }

      @Override
      public IWspTypeUpdater newWspTypeUpdater(IWspTypeInst pWspType) {
        return (pNewType, pWait) -> vWsp.getWspDefinition().updateWspType(pNewType != null ? pNewType : pWspType != null ? pWspType : vWsp.getWspType());
      }
    };
  }

  @Override
  public boolean isServerMode() {
    return fServerMode;
  }

  @Override
  public ExtPoints getExtPoints() {
    return fExtPoints;
  }

  /** A deleted workspace is unloaded. */
  @Override
  public synchronized void onWspDefEvent(WspDefEvent pEvent, int pOrder) {
    if (pEvent.getEventType() == WspDefEvent.TYPE_DELETED) {
      IHWorkspace vWsp = fWsps.remove(pEvent.getWspDefinition().getWspCode());
      if (vWsp instanceof HWorkspace) ((HWorkspace) vWsp).closeWsp();
    }
  }

  protected final ThreadLocal<String> fForcedClientId = new ThreadLocal<>();

  @Override
  public void forceClientId(String pClientId) {
    if (pClientId == null) fForcedClientId.remove();
    else fForcedClientId.set(pClientId);
  }

  /** The client id the current thread's changes are made for. */
  public String getForcedClientId() {
    return fForcedClientId.get();
  }

  /** Stops the services of the loaded workspaces. */
  @Override
  public synchronized void stopSvc() throws Exception {
    for (IHWorkspace vWsp : fWsps.values()) {
      if (vWsp instanceof HWorkspace) ((HWorkspace) vWsp).closeWsp();
    }
    super.stopSvc();
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcRepositoryDialog(this);
  }
}
