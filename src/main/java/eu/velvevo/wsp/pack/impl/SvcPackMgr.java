package eu.velvevo.wsp.pack.impl;

import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.res.impl.ResMgrInRam;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pack service: a pack manager whose user packs are installed in a folder, with resources
 * read in the packs. It loads the packs when the server starts and closes them when it stops.
 * Asynchronous installs run on a thread of the service.
 */
public class SvcPackMgr extends SvcBase {
  protected final PackMgr fPackMgr = new PackMgr();
  protected ExecutorService fThreads;

  public PackMgr getPackMgr() {
    return fPackMgr;
  }

  /** The folder of the user packs. */
  public void setRootFolder(Path pRootFolder) throws Exception {
    fPackMgr.setRootFolder(pRootFolder);
  }

  /** A pack given as a descriptor file only (its resource URLs are file paths). */
  public void addSystemPackDesc(Path pPackDesc) {
    fPackMgr.addSystemPackDesc(pPackDesc);
  }

  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) throws Exception {
    fThreads = Executors.newSingleThreadExecutor(vRunnable -> {
      Thread vThread = new Thread(vRunnable, "packs-" + getSvcCode());
      vThread.setDaemon(true);
      return vThread;
    });
    fPackMgr.setResMgr(new ResMgrInRam());
    fPackMgr.setExecutor(new IExecutor() {
      @Override
      public void execute(Runnable pTask) {
        fThreads.execute(pTask);
      }
    });
    fPackMgr.initPackMgr();
  }

  @Override
  public void stopSvc() {
    fPackMgr.closePackMgr();
    if (fThreads != null) fThreads.shutdownNow();
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcPackMgrDialog(this);
  }
}
