package eu.velvevo.wsp.service.skinpack;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.pack.IPack;
import eu.velvevo.wsp.pack.IPackListener;
import eu.velvevo.wsp.pack.impl.SvcPackMgr;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.wspsvc.skinset.ISkinSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The skin sets brought by the installed packs of a pack service (see SkinPack). The skin-set
 * services of the workspaces listen to it and rebuild their sets when a skin pack comes or goes.
 */
public class SvcSkinPack extends SvcBase implements IPackListener {

  /** Told when a pack with skin sets is added or removed. */
  public interface ISkinPackListener {
    void onSkinPackUpdates(SkinPack pPack, boolean pAdded);
  }

  protected String fPacksSvcCode;
  protected final Map<String, SkinPack> fSkinPacks = new ConcurrentHashMap<>();
  protected final List<ISkinPackListener> fListeners = new CopyOnWriteArrayList<>();

  public SvcSkinPack(String pPacksSvcCode) {
    fPacksSvcCode = pPacksSvcCode;
  }

  public void addListener(ISkinPackListener pListener) {
    fListeners.add(pListener);
  }

  public void removeListener(ISkinPackListener pListener) {
    fListeners.remove(pListener);
  }

  /** Puts the skin sets of the packs that are for this workspace type into pSkinSets. */
  public void fillSkinSetsForWspType(Map<String, ISkinSet> pSkinSets, IWspTypeInst pWspType) {
    for (SkinPack vPack : fSkinPacks.values()) vPack.fillSkinSets(pSkinSets, pWspType);
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) throws Exception {
    SvcPackMgr vPacks = (SvcPackMgr) getUniverse().getService(fPacksSvcCode);
    vPacks.getPackMgr().addPackListener(this);
    for (IPack vPack : vPacks.getPackMgr().listAllPacks(new ArrayList<>())) {
      if (vPack.getInstallStatus() == IPack.InstallStatus.installed) onPackUpdate(vPack, EventType.addedPack);
    }
  }

  @Override
  public void onPackUpdate(IPack pPack, EventType pEventType) {
    SkinPack vSkinPack;
    if (pEventType == EventType.addedPack) {
      try {
        vSkinPack = new SkinPack(pPack);
      } catch (Exception e) {
        LogMgr.publishException(e, "Reading the skin sets of pack '%s' failed.", ILogMsg.LogType.Error, pPack.getCodePack());
        return;
      }
      if (!vSkinPack.hasSkinSets()) return;
      fSkinPacks.put(pPack.getIdPack(), vSkinPack);
    } else {
      vSkinPack = fSkinPacks.remove(pPack.getIdPack());
      if (vSkinPack == null) return;
    }
    for (ISkinPackListener vListener : fListeners) vListener.onSkinPackUpdates(vSkinPack, pEventType == EventType.addedPack);
  }
}
