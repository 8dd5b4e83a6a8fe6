package eu.velvevo.wsp.repos;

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
}
