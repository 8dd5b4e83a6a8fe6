package eu.velvevo.wsp.service.drf;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.drf.SrcFeatureDrf;

import eu.velvevo.core.dialog.IDialog;

/**
 * Operations on drafts called by the services.
 */
public class SvcDrfDialog {

  /**
   * Commits pDraftNode (a node of a draft workspace, its root for all of it) to the workspace it
   * is the draft of. pParentDialog, the dialog that asks it, is null for the internal calls, the
   * only ones so far.
   */
  public static void commitDraft(ISrcNode pDraftNode, IDialog pParentDialog) throws Exception {
    SrcFeatureDrf.commitDraft(pDraftNode);
  }
}
