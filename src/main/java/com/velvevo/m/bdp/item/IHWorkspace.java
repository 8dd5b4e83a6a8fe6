package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectable;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.core.extpoints.ExtPoints;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.wspsvc.IWspService;

import java.util.Map;

/**
 * A workspace of a repository: its definition and its content tree.
 */
public interface IHWorkspace {

  String hGetCodeWorkspace();

  IRepository hGetRepository();

  /** The handler of this workspace in its repository. */
  IWspHandler getWspHandler();
  /** The same as hGetRepository (Kotlin callers read it as the property hRepository). */
  default IRepository getHRepository() {
    return hGetRepository();
  }

  IWspDefinition getWspDefinition();

  IWspTypeInst getWspType();

  /** A node of the content tree ("" for the root), null for a URI out of the tree. */
  IWspSrc findNodeByUri(String pUri);

  ExtPoints getExtPoints();


  /** A new request for the link network of items. */
  <T extends IHReqItNetBase> T hCreateReqItemNet(Class<T> pClass);

  /** The links of the item pNode as asked by pReq, null when pNode is no item. */
  HItemDefVersNet hGetItemDefVersNet(ISrcNode pNode, IHReqItNetBase pReq) throws Exception;

  /**
   * Under enhanced security, throws ScSecurityError unless the thread user is a super-admin or
   * holds pPerm through his roles on pNode (the root when null).
   */
  void checkPermission(IPermission pPerm, ISrcAspectable pNode) throws ScSecurityError;

  /** The permissions known by name. */
  eu.velvevo.commons.security.PermissionMgr getPermissionMgr();

  /** Whether checkPermission would pass. */
  default boolean hasPermission(IPermission pPerm, ISrcAspectable pNode) {
    try {
      checkPermission(pPerm, pNode);
      return true;
    } catch (ScSecurityError e) {
      return false;
    }
  }

  /** pListener is told of each write and removal of a source; pWeak: held until removed anyway. */
  void addItemUpdatesListener(IUriChangeListener pListener, boolean pWeak);

  /** The item at this URI, null when there is no item there. */
  IItem hGetItem(String pSrcUri);

  /** The items read since their last change, by URI. */
  Map<String, XItemCache> getCachedItems();

  /** The workspace service of this code, null when none. */
  IWspService getWspService(String pSvcCode);

  /** What the parts of the program that build the workspace see of it. */
  interface IWorkspaceInternal extends IHWorkspace {
    /** pHook (an instance of pHookClass) is called at the points this kind of hook stands for. */
    <T> void registerHook(Class<T> pHookClass, T pHook);

    <T> java.util.List<T> getHooks(Class<T> pHookClass);
  }
}
