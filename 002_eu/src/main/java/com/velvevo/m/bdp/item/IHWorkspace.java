package com.velvevo.m.bdp.item;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.core.extpoints.ExtPoints;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;

/**
 * A workspace of a repository: its definition and its content tree.
 */
public interface IHWorkspace {

  String hGetCodeWorkspace();

  IRepository hGetRepository();

  IWspDefinition getWspDefinition();

  IWspTypeInst getWspType();

  /** A node of the content tree ("" for the root), null for a URI out of the tree. */
  ISrcNode findNodeByUri(String pUri);

  ExtPoints getExtPoints();

  /**
   * Refuses (ScSecurityError) when the thread user's roles on pNode (on the root when null) do
   * not grant pPerm; super admins pass.
   */
  void checkPermission(IPermission pPerm, ISrcNode pNode) throws ScSecurityError;

  /** A new request for the link network of items. */
  <T extends IHReqItNetBase> T hCreateReqItemNet(Class<T> pClass);

  /** The links of the item pNode as asked by pReq, null when pNode is no item. */
  HItemDefVersNet hGetItemDefVersNet(ISrcNode pNode, IHReqItNetBase pReq) throws Exception;
}
