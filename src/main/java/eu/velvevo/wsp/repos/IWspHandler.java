package eu.velvevo.wsp.repos;

import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;

import com.velvevo.m.bdp.item.IHWorkspace;

/**
 * The handler of a loaded workspace: its state and the workspace.
 */
public interface IWspHandler {

  enum EWspHandlerStatus {
    loading, ok, failed
  }

  EWspHandlerStatus getStatus();

  /** The workspace, null while it is not ok. */
  IHWorkspace getWsp();

  /** The workspace once a running migration ended, null when it is not ok. */
  IHWorkspace getWspWaitMigr();

  /** True when the workspace type moved on and the content must follow. */
  boolean isMigrationNeeded();

  /** An updater that moves the workspace to pWspType (to its current type's latest version when null). */
  IWspTypeUpdater newWspTypeUpdater(IWspTypeInst pWspType);
}
