package eu.velvevo.wsp.service.batch;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.batch.BatchContext;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;

/**
 * A batch context for the tasks on workspaces. Workspaces are found in the repository service of
 * the variable "_ReposSvcCode" ("repos" by default); the variables "_CurrentWspCode" (a code or a
 * workspace handler) and "_CurrentSrcUri" stand for a workspace or item that a task does not name.
 */
public class BatchWspContext extends BatchContext {
  public static final String VAR_ReposSvcCode = "_ReposSvcCode";
  public static final String VAR_CurrentWspCode = "_CurrentWspCode";
  public static final String VAR_CurrentSrcUri = "_CurrentSrcUri";

  public IWspHandler findWspHandler(String pWspCode) {
    Object vWsp = pWspCode != null ? pWspCode : getVariable(VAR_CurrentWspCode);
    if (vWsp instanceof IWspHandler) return (IWspHandler) vWsp;
    if (vWsp == null) throw new ScException("No workspace given to the batch task");
    Object vReposCode = getVariable(VAR_ReposSvcCode);
    IRepository vRepos = (IRepository) getUniverse().getService(vReposCode != null ? vReposCode.toString() : "repos");
    IWspHandler vHandler = vRepos.getWspHandler(vWsp.toString(), true);
    if (vHandler == null) throw new ScException("Workspace not found: " + vWsp);
    return vHandler;
  }

  /** The URI of the item a task works on: pRefUri, else the variable "_CurrentSrcUri". */
  public String findRootItemUri(String pRefUri) {
    Object vUri = pRefUri != null ? pRefUri : getVariable(VAR_CurrentSrcUri);
    if (vUri == null) throw new ScException("No item given to the batch task");
    return vUri.toString();
  }
}
