package com.velvevo.src.feature.drf;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.provider.IWspDefinition;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Drafts: a draft workspace (created with the parameter "wspRef", the code of the workspace it is
 * the draft of) holds a copy of its workspace's content that is edited apart and then committed to
 * it, or reverted from it.
 */
public class SrcFeatureDrf {

  /** Replaces the node of the draft's workspace at the URI of pDraftNode by pDraftNode's content. */
  public static void commitDraft(ISrcNode pDraftNode) throws Exception {
    copyTree(pDraftNode, findRefNode(pDraftNode));
  }

  /** Replaces pDraftNode's content by the node of the draft's workspace at the same URI. */
  public static void revertDraft(ISrcNode pDraftNode) throws Exception {
    copyTree(findRefNode(pDraftNode), pDraftNode);
  }

  /** The node at the URI of pDraftNode in the workspace its workspace is the draft of. */
  protected static ISrcNode findRefNode(ISrcNode pDraftNode) {
    IHWorkspace vWsp = pDraftNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
    Object vWspRef = vWsp != null ? vWsp.getWspDefinition().getWspParam("wspRef") : null;
    if (vWspRef == null) throw new ScException("Not a node of a draft workspace: " + pDraftNode.getSrcUri());
    IWspDefinition vRefDef = vWsp.getWspDefinition().getWspProvider().getWspDefinition(vWspRef.toString());
    if (vRefDef == null) throw new ScException("Workspace of the draft not found: " + vWspRef);
    return vRefDef.getSrcRootContent().findNodeByUri(pDraftNode.getSrcUri());
  }

  /**
   * Makes pTo a copy of pFrom: a file is rewritten, a folder gets the children of pFrom and loses
   * the others. A missing pFrom removes pTo.
   */
  public static void copyTree(ISrcNode pFrom, ISrcNode pTo) throws Exception {
    if (pFrom.getContentStatus() == ISrcNode.STATUS_FOLDER) {
      if (pTo.getContentStatus() == ISrcNode.STATUS_FILE) pTo.removeSrc();
      if (pTo.getContentStatus() < 0) pTo.createAsFolder();
      for (String vName : pTo.listChildrenNames(null, 0)) {
        if (pFrom.findNodeChild(vName).getContentStatus() < 0) pTo.findNodeChild(vName).removeSrc();
      }
      for (ISrcNode vCh : pFrom.listChildrenNodes(null)) {
        copyTree(vCh, pTo.findNodeChild(vCh.getContentName()));
      }
    } else if (pFrom.getContentStatus() == ISrcNode.STATUS_FILE) {
      if (pTo.getContentStatus() == ISrcNode.STATUS_FOLDER) pTo.removeSrc();
      try (InputStream vIn = pFrom.newInputStream(false); OutputStream vOut = pTo.newOutputStream(false)) {
        StreamUtils.write(vIn, vOut);
      }
    } else if (pTo.getContentStatus() >= 0) {
      pTo.removeSrc();
    }
  }
}
