/*
 * Resolves URIs against the content tree of the workspace definition and wraps each node found in
 * a WspSrcNode; URIs under "/~air/" are first looked up by id. Link networks are built either from
 * an item's own links (descending) or by scanning every item of the tree for links to a node
 * (ascending). Items are cached by URI: hGetItem and loadItems fill the cache, and onSrcChanged
 * updates it. onSrcChanged runs IChangeItemCache hooks before each cache change and
 * IUpdateItemHook after it, then notifies the URI listeners. Hooks are kept in one bag per hook
 * class, and services are kept by code until closeWsp stops them.
 */
package com.velvevo.m.bdp.item;

import com.velvevo.m.bdp.item.fs.HReqItNetBase;
import com.velvevo.m.bdp.item.fs.XItemCache;
import com.velvevo.m.bdp.module.rename.HRenamingPlanSet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.helpers.walkers.SrcIteratorNode;

import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.core.extpoints.ExtPoints;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.ItemLinks;
import eu.velvevo.wsp.item.impl.WspSrcNode;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IWspHandler;
import eu.velvevo.wsp.repos.hooks.IChangeItemCache;
import eu.velvevo.wsp.repos.hooks.IUpdateItemHook;
import eu.velvevo.wsp.repos.wsptype.IWspTypeInst;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcDialog;
import eu.velvevo.wsp.wspsvc.IWspService;
import eu.velvevo.wsp.wspsvc.WspSvcBase;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A workspace over the definition given by the provider of its repository. Its ext points
 * inherit those of the repository. It holds its workspace services, keeps the items read since
 * their last change and tells hooks and listeners of each write and removal of a source.
 */
public class HWorkspace implements IHWorkspace.IWorkspaceInternal {
  protected final IRepository fRepository;
  protected final IWspDefinition fWspDef;
  protected final ExtPoints fExtPoints;
  /**
   * Keyed by hook class. getHooks casts each bag to a list of that class, which holds because
   * registerHook pairs each class with instances of it.
   */
  protected final Map<Class<?>, SecuredBag<Object>> fHooks = new ConcurrentHashMap<>();
  protected final SecuredBag<IUriChangeListener> fUriListeners = new SecuredBag<>();
  /**
   * Keyed by source URI. It is a concurrent map, so hGetItem and onSrcChanged read and write it
   * without a lock.
   */
  protected final Map<String, XItemCache> fCachedItems = new ConcurrentHashMap<>();
  /**
   * Insertion order decides the order in which closeWsp stops services. Every access goes through
   * a method synchronized on this workspace.
   */
  protected final Map<String, WspSvcBase> fWspServices = new LinkedHashMap<>();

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
  public IWspHandler getWspHandler() {
    return fRepository.getWspHandler(hGetCodeWorkspace(), false);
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
  public IWspSrc findNodeByUri(String pUri) {
    // Example: "/~air/abc.xml" gives vName "abc.xml" and vDot 3, so the id value is "abc". A name
    // with no dot, or with a dot only in first place, is used whole.
    if (pUri != null && pUri.startsWith(HRenamingPlanSet.AIR_PREFIX)) {
      String vName = pUri.substring(HRenamingPlanSet.AIR_PREFIX.length());
      int vDot = vName.lastIndexOf('.');
      // The recursive call with "" cannot loop, because "" does not start with the prefix.
      ISrcNode vById = SrcFeatureIds.findNodeById(findNodeByUri(""), SrcFeatureIds.buildSrcIdFromIdValue(vDot > 0 ? vName.substring(0, vDot) : vName));
      if (vById instanceof IWspSrc) return (IWspSrc) vById;
      pUri = SvcWspSrcDialog.AIR_FOLDER + "/" + vName;
    }
    ISrcNode vNode = fWspDef.getSrcRootContent().findNodeByUri(pUri);
    // Each call wraps the node in a new WspSrcNode, so two lookups of one URI give distinct
    // objects.
    return vNode != null ? new WspSrcNode(this, vNode) : null;
  }

  @Override
  public <T extends IHReqItNetBase> T hCreateReqItemNet(Class<T> pClass) {
    // Always an HReqItNetBase; the cast throws when pClass is not a type it implements.
    return pClass.cast(new HReqItNetBase());
  }

  /**
   * Descending: the links of the item to existing nodes. Ascending: the links of every item of
   * the workspace to pNode (to the node itself only when fAscFromItemOnly).
   */
  @Override
  public HItemDefVersNet hGetItemDefVersNet(ISrcNode pNode, IHReqItNetBase pReq) throws Exception {
    if (pNode == null) return null;
    // pReq must come from hCreateReqItemNet, or this cast throws.
    HReqItNetBase vReq = (HReqItNetBase) pReq;
    ISrcNode vRoot = findNodeByUri("");
    // Any fDir of 0 or more is descending; the default is 1.
    if (vReq.fDir >= 0) {
      if (!ItemLinks.isItem(pNode)) return null;
      HItemDefVersNet vNet = new HItemDefVersNet(pNode.getSrcUri());
      for (ItemLinks.Link vLink : ItemLinks.read(pNode, vRoot).fLinks) {
        if (vLink.fUriDest == null || !vReq.acceptName(vLink.fName)) continue;
        ISrcNode vDest = findNodeByUri(vLink.fUriDest);
        // Links to a missing destination, or to one whose content status is negative, are left
        // out.
        if (vDest == null || vDest.getContentStatus() < 0) continue;
        vNet.addPointer(new HItemDefVersNet.HPointer(vLink.fName, vLink.fUriDest, vLink.fSubItemIdDest, vLink.fSubItemFrom));
      }
      return vNet;
    }
    if (pNode.getContentStatus() < 0) return null;
    HItemDefVersNet vNet = new HItemDefVersNet(pNode.getSrcUri());
    // Breadth-first walk of the whole tree from its root. Folders are expanded and only item nodes
    // are read, so each call costs a full scan.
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
          // The roles are reversed here: the pointer's destination is the linking item, and the
          // sub item of pNode it targets is stored as fSubItemFrom.
          vNet.addPointer(new HItemDefVersNet.HPointer(vLink.fName, vNode.getSrcUri(), null, vLink.fSubItemIdDest != null ? new HItemDefVersNet.HSubItem(vLink.fSubItemIdDest) : null));
        }
      }
    }
    return vNet;
  }

  /**
   * Under enhanced security only: passes for a super-admin, refuses (ScSecurityError) when no user
   * signed in or when the user's roles on pNode (on the root when null) do not grant pPerm.
   */
  @Override
  public void checkPermission(IPermission pPerm, ISrcAspectable pNode) throws ScSecurityError {
    if (!ScSecurity.isEnhancedSecurity()) return;
    IUser vUser = ThreadUser.getUser();
    if (vUser != null && vUser.isSuperAdmin()) return;
    if (vUser == null) throw new ScSecurityError("Permission denied: " + pPerm);
    // A null pNode, or an aspectable that is not an ISrcNode, is judged by the roles on the root.
    fRepository.getUniverse().getExtPoints().checkPermission(pPerm, SrcFeatureRoles.getRoles(pNode instanceof ISrcNode ? (ISrcNode) pNode : findNodeByUri("")));
  }

  @Override
  public eu.velvevo.commons.security.PermissionMgr getPermissionMgr() {
    return fRepository.getUniverse().getPermissionMgr();
  }

  /** The services loaded for this workspace (WspSvcDefs). */
  public synchronized void setWspServices(List<WspSvcBase> pSvcs) {
    // A service whose code is already present replaces the earlier one. Entries are never cleared,
    // so repeated calls add to the map.
    for (WspSvcBase vSvc : pSvcs) fWspServices.put(vSvc.getSvcCode(), vSvc);
  }

  @Override
  public synchronized IWspService getWspService(String pSvcCode) {
    return fWspServices.get(pSvcCode);
  }

  /** Stops the workspace services. */
  public synchronized void closeWsp() {
    for (WspSvcBase vSvc : fWspServices.values()) {
      try {
        // A failing service is logged, and the ones after it are still stopped.
        vSvc.stopSvc();
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> void registerHook(Class<T> pHookClass, T pHook) {
    ((SecuredBag<T>) (SecuredBag<?>) fHooks.computeIfAbsent(pHookClass, k -> new SecuredBag<>())).add(pHook);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> List<T> getHooks(Class<T> pHookClass) {
    SecuredBag<Object> vHooks = fHooks.get(pHookClass);
    // With no hook registered for the class, the result is the empty immutable List.of().
    return vHooks != null ? (List<T>) vHooks.asFrozenList() : List.of();
  }

  @Override
  public void addItemUpdatesListener(IUriChangeListener pListener, boolean pWeak) {
    fUriListeners.add(pListener);
  }

  @Override
  public IItem hGetItem(String pSrcUri) {
    XItemCache vCache = fCachedItems.get(pSrcUri);
    // A cache hit returns at once and no hook runs.
    if (vCache != null) return vCache.getItem();
    ISrcNode vNode = findNodeByUri(pSrcUri);
    IItem vItem = vNode != null ? vNode.getAspect(IWspSrc.ITEM_ASPECT_TYPE) : null;
    if (vItem != null) {
      // The hooks receive a null cache entry, which marks an item entering the cache.
      for (IChangeItemCache vHook : getHooks(IChangeItemCache.class)) vHook.onBeforeChangeItemCache(null, vItem);
      // If another thread cached this URI meanwhile, its entry is kept, yet this call still
      // returns the item it read itself.
      fCachedItems.putIfAbsent(pSrcUri, new XItemCache(vItem));
    }
    return vItem;
  }

  /** Puts every item of the workspace in its cache (hGetItem), as it is loaded. */
  public void loadItems() {
    SrcIteratorNode<ISrcNode> vIt = new SrcIteratorNode<>(findNodeByUri(""));
    // Every node is visited, folders included; hGetItem caches only the nodes that carry an item
    // aspect.
    for (ISrcNode vNode = vIt.nextNode(); vNode != null; vNode = vIt.nextNode()) hGetItem(vNode.getSrcUri());
  }

  @Override
  public Map<String, XItemCache> getCachedItems() {
    return fCachedItems;
  }

  /**
   * A source was written (or removed when pRemoved, pSrcId read before): the hooks
   * IChangeItemCache see the new item (or the removed one) before the cache changes, then the
   * listeners get the change.
   */
  public void onSrcChanged(ISrcNode pNode, String pSrcId, boolean pRemoved) {
    String vUri = pNode.getSrcUri();
    // Read before any change, so the hooks below see the entry as it stood before the write or
    // removal.
    XItemCache vCache = fCachedItems.get(vUri);
    try {
      if (pRemoved) {
        if (vCache != null) {
          for (IChangeItemCache vHook : getHooks(IChangeItemCache.class)) vHook.onBeforeRemoveItemCache(vCache, vCache.getItem());
          fCachedItems.remove(vUri);
        }
      } else {
        IItem vItem = pNode.getAspect(IWspSrc.ITEM_ASPECT_TYPE);
        if (vItem != null) {
          for (IChangeItemCache vHook : getHooks(IChangeItemCache.class)) vHook.onBeforeChangeItemCache(vCache, vItem);
          // The existing entry is updated in place, so the titles forced on it survive the
          // rewrite.
          if (vCache != null) vCache.setItem(vItem);
          else fCachedItems.put(vUri, new XItemCache(vItem));
          // Runs only after the cache already holds the new item.
          for (IUpdateItemHook vHook : getHooks(IUpdateItemHook.class)) vHook.onBeforeUpdateItem(vItem, IUpdateItemHook.UpdateOrigin.contentUpdate);
        } else if (vCache != null) {
          fCachedItems.remove(vUri);
        }
      }
    } catch (Exception e) {
      // A hook failure is logged and may leave the cache unchanged, but the listeners below are
      // still notified.
      LogMgr.publishException(e);
    }
    // Captures pRemoved, pSrcId and vUri, so the event reports the change even after the cache has
    // moved on.
    IUriChange vEvent = new IUriChange() {
      public int getTypeEvent() {
        return pRemoved ? UriEventType.TYPE_EVENT_RM : UriEventType.TYPE_EVENT_UPDT;
      }

      public String getSrcId() {
        return pSrcId;
      }

      public String getSrcUri() {
        return vUri;
      }
    };
    for (IUriChangeListener vListener : fUriListeners.asFrozenList()) {
      try {
        // Each listener is isolated: one that throws is logged and the rest are still called.
        vListener.onUriChanged(vEvent);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  @Override
  public ExtPoints getExtPoints() {
    return fExtPoints;
  }
}
