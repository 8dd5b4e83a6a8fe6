package eu.velvevo.core.service;

import eu.velvevo.core.universe.IUniverse;

import java.util.List;

/**
 * A service of a universe, reached under its code.
 */
public interface IService {

  /** A step of the start or stop cycle that a service hands on to the next ones. */
  interface ISvcCycleChainedStep {
    void execStep(List<ISvcCycleChainedStep> pNextSteps) throws Exception;
  }

  String getSvcCode();

  /** The name of the service in URLs. */
  String getSvcUrn();

  IUniverse getUniverse();

  void declareInUniverse(IUniverse pUniverse, String pCode);

  /** A new dialog for a request, or null when the service has none. */
  ISvcDialog newDialog();

  /** A dialog opened by another one (a job's DialogFake...); dialogs keep no parent so far. */
  default ISvcDialog newDialog(eu.velvevo.core.dialog.IDialog pParentDialog) {
    return newDialog();
  }

  /** Binds the services this one needs; every service is declared by then. */
  void initAndLinkSvcs() throws Exception;

  void startSvc(List<ISvcCycleChainedStep> pNextSteps) throws Exception;

  void stopSvc() throws Exception;
}
