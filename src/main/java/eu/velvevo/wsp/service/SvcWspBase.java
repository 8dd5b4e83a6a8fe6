/*
 * Base for services that work on a repository obtained from another service, whose code is
 * configured here. getRepository resolves the repository on first use and caches it in fRepos.
 * startSvc resolves it at start-up with no dialog, so a bad configuration fails when the service
 * starts.
 */
package eu.velvevo.wsp.service;

import com.velvevo.m.co.donnee.IServiceData;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.data.FixedData;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.util.List;

public abstract class SvcWspBase extends SvcBase{

  /**
   * Placeholder until setCodeServiceRepository or setReposSvcCode replaces it.
   */
  protected IServiceData fCodeServiceRepos = IServiceData.NULL;
  protected IRepository fRepos = null;
  
  @Override
  public void startSvc(List<IService.ISvcCycleChainedStep> pNextSteps) {
    getRepository(null);
  }
  
  public IRepository getRepository(final IDialog pDialog) {
    if(fRepos == null){
      String vCode = null;
      try{
        vCode = fCodeServiceRepos.getString(pDialog, this, null);
        // The named service must be an IRepositoryHandler. Any exception here, including a
        // ClassCastException, is rethrown with both service codes in the message.
        fRepos = ((IRepositoryHandler)getUniverse().getService(vCode)).getRepository();
      }catch(Exception e){
        throw LogMgr.wrapMessage(e, "Getting repository in '%1$s' service via '%2$s' service failed.", vCode, getSvcCode()); 
      }
      // A null repository raises an error instead of being cached, so the next call tries again.
      if(fRepos == null){
        throw LogMgr.newException("Service code '%1$s' defined in service '%2$s' is missing.", vCode, getSvcCode());
      }
    }
    return fRepos;
  }
  
  public void setCodeServiceRepository(IServiceData pCodeServiceRepos) {
    fCodeServiceRepos = pCodeServiceRepos;
  }
  
  public void setReposSvcCode(String pCode){
    // Stores the literal code in a FixedData holder, replacing any earlier data source.
    fCodeServiceRepos = new FixedData();
    ((FixedData)fCodeServiceRepos).setFixedValue(pCode);
  }
}
