package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.item.fs.HReqItNetBase;
import com.velvevo.m.bdp.module.rename.HRenamingPlanSet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.extpoints.ExtPoints;
import eu.velvevo.core.universe.UniverseExtPoints;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import eu.velvevo.wsp.item.impl.ItemLinks;
import eu.velvevo.wsp.item.impl.WspSrcNode;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcDialog;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A workspace over the definition given by the provider of its repository. Its ext points
 * inherit those of the repository.
 */
public class HWorkspace implements IHWorkspace {
  protected final IRepository fRepository;
  protected final IWspDefinition fWspDef;
  protected final ExtPoints fExtPoints;

  public HWorkspace(IRepository pRepository, IWspDefinition pWspDef) {
    fRepository = pRepository;
    fWspDef = pWspDef;
    fExtPoints = new ExtPoints(pRepository.getExtPoints());
  }

  @Override
  public String hGetCodeWorkspace() {
    return fWspDef.getWspCode();
  }

  @Override
  public IRepository hGetRepository() {
    return fRepository;
  }

  @Override
  public IWspDefinition getWspDefinition() {
    return fWspDef;
  }

  @Override
  public IWspTypeInst getWspType() {
    return fWspDef.getWspType();
  }

  /**
   * "/~air/&lt;id value&gt;.ext" is the URI of the item out of the tree of that id (kept under
   * SvcWspSrcDialog.AIR_FOLDER); when there is none, the node "AIR_FOLDER/&lt;id value&gt;.ext".
   */
  @Override
  public ISrcNode findNodeByUri(String pUri) {
    if (pUri != null && pUri.startsWith(HRenamingPlanSet.AIR_PREFIX)) {
      String vName = pUri.substring(HRenamingPlanSet.AIR_PREFIX.length());
      int vDot = vName.lastIndexOf('.');
      ISrcNode vById = SrcFeatureIds.findNodeById(findNodeByUri(""), SrcFeatureIds.buildSrcIdFromIdValue(vDot > 0 ? vName.substring(0, vDot) : vName));
      if (vById != null) return vById;
      pUri = SvcWspSrcDialog.AIR_FOLDER + "/" + vName;
    }
    ISrcNode vNode = fWspDef.getSrcRootContent().findNodeByUri(pUri);
    return vNode != null ? new WspSrcNode(this, vNode) : null;
  }

  @Override
  public <T extends IHReqItNetBase> T hCreateReqItemNet(Class<T> pClass) {
    return pClass.cast(new HReqItNetBase());
  }

  /**
   * Descending: the links of the item to existing nodes. Ascending: the links of every item of
   * the workspace to pNode (to the node itself only when fAscFromItemOnly).
   */
  @Override
  public HItemDefVersNet hGetItemDefVersNet(ISrcNode pNode, IHReqItNetBase pReq) throws Exception {
    if (pNode == null) return null;
    HReqItNetBase vReq = (HReqItNetBase) pReq;
    ISrcNode vRoot = findNodeByUri("");
    if (vReq.fDir >= 0) {
      if (!ItemLinks.isItem(pNode)) return null;
      HItemDefVersNet vNet = new HItemDefVersNet(pNode.getSrcUri());
      for (ItemLinks.Link vLink : ItemLinks.read(pNode, vRoot).fLinks) {
        if (vLink.fUriDest == null || !vReq.acceptName(vLink.fName)) continue;
        ISrcNode vDest = findNodeByUri(vLink.fUriDest);
        if (vDest == null || vDest.getContentStatus() < 0) continue;
        vNet.addPointer(new HItemDefVersNet.HPointer(vLink.fName, vLink.fUriDest, vLink.fSubItemIdDest, vLink.fSubItemFrom));
      }
      return vNet;
    }
    if (pNode.getContentStatus() < 0) return null;
    HItemDefVersNet vNet = new HItemDefVersNet(pNode.getSrcUri());
    Deque<ISrcNode> vToScan = new ArrayDeque<>();
    vToScan.add(vRoot);
    while (!vToScan.isEmpty()) {
      ISrcNode vNode = vToScan.poll();
      if (vNode.getContentStatus() == ISrcNode.STATUS_FOLDER) {
        vToScan.addAll(vNode.listChildrenNodes(null));
      } else if (ItemLinks.isItem(vNode)) {
        for (ItemLinks.Link vLink : ItemLinks.read(vNode, vRoot).fLinks) {
          if (!pNode.getSrcUri().equals(vLink.fUriDest) || !vReq.acceptName(vLink.fName)) continue;
          if (vReq.fAscFromItemOnly && vLink.fSubItemIdDest != null) continue;
          vNet.addPointer(new HItemDefVersNet.HPointer(vLink.fName, vNode.getSrcUri(), null, vLink.fSubItemIdDest != null ? new HItemDefVersNet.HSubItem(vLink.fSubItemIdDest) : null));
        }
      }
    }
    return vNet;
  }

  @Override
  public void checkPermission(IPermission pPerm, ISrcNode pNode) throws ScSecurityError {
    IUser vUser = ThreadUser.getUser();
    if (vUser != null && vUser.isSuperAdmin()) return;
    fRepository.getUniverse().getExtPoints().checkPermission(pPerm, SrcFeatureRoles.getRoles(pNode != null ? pNode : findNodeByUri("")));
  }

  @Override
  public ExtPoints getExtPoints() {
    return fExtPoints;
  }
}
