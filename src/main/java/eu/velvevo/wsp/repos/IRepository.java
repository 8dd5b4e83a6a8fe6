package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.core.extpoints.ExtPoints;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspProvider;

/**
 * A repository of workspaces, held by a provider of workspace definitions.
 */
public interface IRepository {

  IUniverse getUniverse();

  IWspProvider getWspProvider();

  /** The workspace, null when there is none; pLoadIfNeeded loads it when not loaded yet. */
  IHWorkspace getWsp(String pWspCode, boolean pLoadIfNeeded);

  /** The handler of a workspace, null when not loaded and not pLoadIfNeeded, or unknown. */
  IWspHandler getWspHandler(String pWspCode, boolean pLoadIfNeeded);

  /** The packs that give the workspace types, null when the repository has none. */
  IPackMgr getPackMgr();

  /** In server mode the local files are never disclosed to the clients. */
  boolean isServerMode();

  ExtPoints getExtPoints();

  /** The client id the changes of the current thread are made for (null: the thread's own). */
  void forceClientId(String pClientId);
}
