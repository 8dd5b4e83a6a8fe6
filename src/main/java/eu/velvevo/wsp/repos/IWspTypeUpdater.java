package eu.velvevo.wsp.repos;

import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;

/**
 * Moves a workspace to another workspace type.
 */
public interface IWspTypeUpdater {

  /**
   * Migrates the content when needed and switches the workspace to pWspType (the updater's own
   * target when null); pWait waits for the end of the migration.
   */
  void migrateAndSwitchToNewWspType(IWspTypeInst pWspType, boolean pWait) throws Exception;
}
