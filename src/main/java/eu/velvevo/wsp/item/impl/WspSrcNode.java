/*
 * Wraps each node of the provider's tree in a workspace view that answers the workspace aspects
 * itself and leaves the others to SrcNodeWrapper. Children and nodes found by id are rewrapped
 * through xCreateSrcNode, so they stay in the same workspace. Written content goes through up to
 * three stages. The workspace type's generation modules check the buffered bytes, the thread's
 * renaming plan rewrites XML references, and closing the stream notifies an HWorkspace. Roles and
 * responsibilities are maps kept in stored fields of the wrapped node; each change writes a new
 * map back instead of editing the stored one.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect;
import com.velvevo.m.bdp.item.HWorkspace;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.genitem.IHModuleGenItem;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.rename.HModuleRenameXml;
import com.velvevo.m.bdp.module.rename.HRenamingPlanSet;
import com.velvevo.m.bdp.module.rename.IHRenamingPlan;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.ISrcAspectable;
import com.velvevo.src.feature.collections.ISrcCollectionHandler;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.fs.SrcFsNode;
import com.velvevo.src.fs.SrcFsTree;
import com.velvevo.src.feature.fields.ISrcFieldsAspect;
import com.velvevo.src.feature.responsibility.IInvolvedUser;
import com.velvevo.src.feature.responsibility.IRespAspect;
import com.velvevo.src.feature.ids.IFindNodeByCtIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.IFindUriByIdAspect;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.repos.SvcRepository;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a workspace's content tree over a node of its provider's tree. It gives the
 * workspace, the item of XML files, and the roles specified per account on it (kept in the
 * stored field "specRoles": {account:{allowed:[..], denied:[..]}}). Its root creates the items
 * out of the tree (collection "air"). The XML items written while a renaming plan is set for the
 * thread (WspSrcUtil.setCurrentRenamingPlan) get their references renamed by it.
 */
public class WspSrcNode extends SrcNodeWrapper implements IWspSrc, IFindNodeByIdAspect, IFindNodeByCtIdAspect, IRolesSpecifier, ISrcCollectionHandler, IFindUriByIdAspect {
  /**
   * Field read by xSpecRoles and written whole by setSpecifiedRoles.
   */
  public static final String FIELD_specRoles = "specRoles";
  /** The responsibilities held on an item: {account:[resp…]}. */
  public static final String FIELD_resps = "resps";
  /** The title of an item (read only). */
  public static final String FIELD_itTi = "itTi";

  /**
   * Passed to every node this one creates, so children, found nodes and air views share it.
   */
  protected final IHWorkspace fWorkspace;

  public WspSrcNode(IHWorkspace pWorkspace, ISrcNode pSubSource) {
    super(pSubSource);
    fWorkspace = pWorkspace;
  }

  /**
   * The node seen at its URI "/~air/&lt;id value&gt;.ext" when it is an item out of the tree with an
   * id (as exports name them), else the node itself.
   */
  public static ISrcNode toAirUriView(ISrcNode pNode) {
    // A node that is not a workspace node, is already a view, or lies outside the air folder comes
    // back unchanged, so a second call does nothing more.
    if (!(pNode instanceof WspSrcNode) || pNode instanceof AirUriView || !SrcFeatureUris.isAncestor(SvcWspSrcDialog.AIR_FOLDER, pNode.getSrcUri())) return pNode;
    String vId = SrcFeatureIds.getSrcId(pNode);
    if (vId == null) return pNode;
    String vName = pNode.getContentName();
    // The leaf is the id value plus the extension after the name's last dot; a dot at index 0
    // counts as no extension. Id value k3 with name x.xml gives k3.xml.
    String vLeaf = SrcFeatureIds.extractIdValueFromSrcId(vId) + (vName.lastIndexOf('.') > 0 ? vName.substring(vName.lastIndexOf('.')) : "");
    // The view wraps the same sub node, so only its URI and name differ.
    return new AirUriView(((WspSrcNode) pNode).fWorkspace, ((WspSrcNode) pNode).fSubSrcContent, HRenamingPlanSet.AIR_PREFIX + vLeaf, vLeaf);
  }

  /** An item out of the tree seen at its URI "/~air/&lt;id value&gt;.ext". */
  public static class AirUriView extends WspSrcNode {
    protected final String fUri;
    protected final String fName;

    public AirUriView(IHWorkspace pWorkspace, ISrcNode pSubSource, String pUri, String pName) {
      super(pWorkspace, pSubSource);
      fUri = pUri;
      fName = pName;
    }

    @Override
    public String getSrcUri() {
      return fUri;
    }

    @Override
    public String getContentName() {
      return fName;
    }
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
    return new WspSrcNode(fWorkspace, pSubSource);
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    // Object aspects match on the aspect class, because each model declares its own definition in
    // ItemTypeXml. Only *.xml files get one, and the answer is null when none is declared.
    if (pDefinition.getAspectClass() == ICachedObjectAspect.class) return ItemLinks.isItem(this) ? ItemTypeXml.SINGLETON.getObjectAspect(pDefinition) : null;
    // A new Item is made per request; it holds nothing but this node.
    if (pDefinition == ITEM_ASPECT_TYPE || pDefinition == ITEMDEF_ASPECT_TYPE) return ItemLinks.isItem(this) ? new Item(this) : null;
    if (pDefinition == ITEMTYPE_ASPECT_TYPE) return ItemLinks.isItem(this) ? ItemTypeXml.SINGLETON : null;
    if (pDefinition == IRespAspect.TYPE) {
      // Responsibilities are offered only on items whose wrapped node keeps fields.
      ISrcFieldsAspect vSub = ItemLinks.isItem(this) ? fSubSrcContent.getAspect(ISrcFieldsAspect.TYPE) : null;
      return vSub != null ? new RespAspect(vSub) : null;
    }
    if (pDefinition == ISrcFieldsAspect.TYPE) {
      ISrcFieldsAspect vSub = fSubSrcContent.getAspect(ISrcFieldsAspect.TYPE);
      // The view adds the computed field itTi and passes every other read and every write to the
      // wrapped fields.
      return vSub == null ? null : new ISrcFieldsAspect() {
        public Object getFieldValue(String pKey) {
          if (FIELD_itTi.equals(pKey)) {
            // The title goes through the workspace's item for this URI, so a forced title wins; a
            // node that is not an item gives null.
            IItem vItem = ItemLinks.isItem(WspSrcNode.this) ? fWorkspace.hGetItem(getSrcUri()) : null;
            return vItem != null ? vItem.getTitle() : null;
          }
          return vSub.getFieldValue(pKey);
        }

        public void updateField(String pKey, Object pValue) throws Exception {
          vSub.updateField(pKey, pValue);
        }
      };
    }
    if (pDefinition == WORKSPACE_ASPECT_TYPE) return fWorkspace;
    if (pDefinition == IFindNodeByIdAspect.TYPE || pDefinition == IFindNodeByCtIdAspect.TYPE || pDefinition == IFindUriByIdAspect.TYPE) return this;
    // Roles can be specified only on nodes with a positive content status.
    if (pDefinition == SrcFeatureRoles.ROLESSPECIFIER_ASPECT) return getContentStatus() > 0 ? this : null;
    // Only the root, whose URI is empty, creates collection entries.
    if (pDefinition == ISrcCollectionHandler.TYPE) return getSrcUri().isEmpty() ? this : null;
    return super.getAspectForThis(pDefinition);
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    // URIs are resolved by the workspace, not the wrapped tree, so the result is always a
    // workspace node.
    return fWorkspace.findNodeByUri(pUri);
  }

  /** Writing the content tells the workspace when the stream is closed. */
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    OutputStream vOut = xNewOutputStream(pEnsureBuffered);
    // Without an HWorkspace there is no one to notify, and a null stream is passed back as it is.
    if (!(fWorkspace instanceof HWorkspace) || vOut == null) return vOut;
    return new FilterOutputStream(vOut) {
      boolean fClosed;

      @Override
      public void write(byte[] pB, int pOff, int pLen) throws IOException {
        // FilterOutputStream writes arrays one byte at a time by default; this passes the whole
        // range in one call.
        out.write(pB, pOff, pLen);
      }

      @Override
      public void close() throws IOException {
        super.close();
        // The flag limits the notice to the first close. Because it follows super.close(), the
        // content is complete when the workspace hears of it.
        if (!fClosed) {
          fClosed = true;
          ((HWorkspace) fWorkspace).onSrcChanged(WspSrcNode.this, SrcFeatureIds.getSrcId(WspSrcNode.this), false);
        }
      }
    };
  }

  @Override
  public void removeSrc() throws Exception {
    // The id is read before removal, so the notice carries the id the node had.
    String vSrcId = SrcFeatureIds.getSrcId(this);
    super.removeSrc();
    if (fWorkspace instanceof HWorkspace) ((HWorkspace) fWorkspace).onSrcChanged(this, vSrcId, true);
  }

  /**
   * The content written goes first through the modules of the workspace type (antivirus…), which
   * may refuse it.
   */
  protected OutputStream xNewOutputStream(boolean pEnsureBuffered) throws Exception {
    // Modules are looked up only when the repository is a SvcRepository and the workspace has a
    // type; otherwise the list is empty.
    List<IHModuleGenItem> vModules = fWorkspace.hGetRepository() instanceof SvcRepository && fWorkspace.getWspType() != null
        ? ((SvcRepository) fWorkspace.hGetRepository()).getGenItemModules(fWorkspace.getWspType().getKey()) : List.of();
    if (vModules.isEmpty()) return xNewOutputStreamRenamed(pEnsureBuffered);
    // The content is kept in memory until close, so the modules see all of it before anything
    // reaches the tree.
    return new ByteArrayOutputStream() {
      @Override
      public void close() throws IOException {
        try {
          for (IHModuleGenItem vModule : vModules) {
            // Only modules whose parameters type is 1 are called, each with its own stream over
            // the bytes. If one throws, close fails before the content is written, and that
            // module's message becomes the IOException's.
            if (vModule.hGetParametersType() == 1) vModule.hFillItem(new Item(WspSrcNode.this), new ByteArrayInputStream(toByteArray()));
          }
        } catch (Exception e) {
          throw new IOException(LogMgr.getMessage(e), e);
        }
        // The bytes are already buffered, so the next stage is asked for no buffering.
        try (OutputStream vOut = xNewOutputStreamRenamed(false)) {
          writeTo(vOut);
        } catch (IOException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    };
  }

  protected OutputStream xNewOutputStreamRenamed(boolean pEnsureBuffered) throws Exception {
    // The plan is read when the stream is opened, so a plan set later on the thread does not apply
    // to it.
    IHRenamingPlan vPlan = WspSrcUtil.getCurrentRenamingPlan();
    // super.newOutputStream is SrcNodeWrapper's, not this class's override, so this stage writes
    // straight to the wrapped node instead of looping back through the modules.
    if (vPlan == null || !getContentName().endsWith(".xml")) return super.newOutputStream(pEnsureBuffered);
    return new ByteArrayOutputStream() {
      @Override
      public void close() throws IOException {
        try (OutputStream vOut = WspSrcNode.super.newOutputStream(false)) {
          // renameContent takes the whole content as one byte array, which is why renaming waits
          // for close.
          vOut.write(HModuleRenameXml.renameContent(toByteArray(), vPlan, WspSrcNode.this));
        } catch (IOException e) {
          throw e;
        } catch (Exception e) {
          throw new IOException(e);
        }
      }
    };
  }

  /**
   * An item out of the tree, named by the srcNm field (its id value and extension, as in
   * "/~air/&lt;id value&gt;.xml"), which keeps that id value; a new id value when the name is taken.
   */
  @Override
  public ISrcAspectable createEntry(String pCollection, InputStream pContent, Map<String, Object> pFields) throws Exception {
    // Only the collection air is known; any other name fails.
    if (!"air".equals(pCollection)) throw new ScException("Unknown collection: " + pCollection);
    String vName = String.valueOf(pFields.get(SrcFeatureFields.DATAKEY_CONTENTNAME));
    int vDot = vName.lastIndexOf('.');
    // A name such as abc.xml gives id value abc and extension .xml. A name with no dot, or whose
    // only dot comes first as in .xml, is all id value with no extension.
    String vIdValue = vDot > 0 ? vName.substring(0, vDot) : vName;
    String vExt = vDot > 0 ? vName.substring(vDot) : "";
    ISrcNode vNode = findNodeByUri(SvcWspSrcDialog.AIR_FOLDER + "/" + vIdValue + vExt);
    // A new id value is drawn while the URI has no node, a node already exists there, or the id is
    // taken. So the node written had no content and its id value was unused when checked.
    while (vNode == null || vNode.getContentStatus() >= 0 || SrcFeatureIds.findNodeById(this, SrcFeatureIds.buildSrcIdFromIdValue(vIdValue)) != null) {
      vIdValue = SrcFsTree.newIdValue();
      vNode = findNodeByUri(SvcWspSrcDialog.AIR_FOLDER + "/" + vIdValue + vExt);
    }
    // A null content is written as an empty file.
    SrcFeatureStreams.writeFrom(vNode, pContent != null ? pContent : new ByteArrayInputStream(new byte[0]));
    ISrcNode vSub = ((SrcNodeWrapper) vNode).getSubSrcNode();
    // The id is stored as file tree meta only when the wrapped node is a file system node.
    if (vSub instanceof SrcFsNode) ((SrcFsNode) vSub).getTree().setMeta(vSub.getSrcUri(), "id", vIdValue);
    return vNode;
  }

  /** The URI of the node of that id; "/~air/&lt;id value&gt;.ext" for an item out of the tree. */
  @Override
  public String findUriById(String pSrcId) {
    ISrcNode vNode = findNodeById(pSrcId);
    if (vNode == null) return null;
    String vUri = vNode.getSrcUri();
    // Nodes outside the air folder keep their tree URI.
    if (!SrcFeatureUris.isAncestor(SvcWspSrcDialog.AIR_FOLDER, vUri)) return vUri;
    String vName = vNode.getContentName();
    // The id value comes from pSrcId and the extension from the found node's name: k3 with x.xml
    // gives the air prefix followed by k3.xml.
    return HRenamingPlanSet.AIR_PREFIX + SrcFeatureIds.extractIdValueFromSrcId(pSrcId) + (vName.lastIndexOf('.') > 0 ? vName.substring(vName.lastIndexOf('.')) : "");
  }

  @Override
  public ISrcNode findNodeById(String pSrcId) {
    // Null when the wrapped tree has no id lookup or finds nothing; a found node is rewrapped into
    // this workspace.
    IFindNodeByIdAspect vSub = fSubSrcContent.getAspect(IFindNodeByIdAspect.TYPE);
    ISrcNode vNode = vSub != null ? vSub.findNodeById(pSrcId) : null;
    return vNode != null ? xCreateSrcNode(vNode) : null;
  }

  @Override
  public ISrcNode findNodeByCtId(String pSrcCtId) {
    IFindNodeByCtIdAspect vSub = fSubSrcContent.getAspect(IFindNodeByCtIdAspect.TYPE);
    ISrcNode vNode = vSub != null ? vSub.findNodeByCtId(pSrcCtId) : null;
    return vNode != null ? xCreateSrcNode(vNode) : null;
  }

  //** Roles specified */

  @SuppressWarnings("unchecked")
  protected Map<String, Object> xSpecRoles() {
    ISrcFieldsAspect vFields = fSubSrcContent.getAspect(ISrcFieldsAspect.TYPE);
    Object vValue = vFields != null ? vFields.getFieldValue(FIELD_specRoles) : null;
    // A missing or non-map field reads as an empty map, so such a node declares no users.
    return vValue instanceof Map ? (Map<String, Object>) vValue : Collections.emptyMap();
  }

  protected String[] xRoles(String pAccount, String pKind) {
    Object vAccount = xSpecRoles().get(pAccount);
    Object vRoles = vAccount instanceof Map ? ((Map<?, ?>) vAccount).get(pKind) : null;
    // A missing account or kind, or a value that is not a list, gives an empty array; each element
    // becomes text through String.valueOf.
    if (!(vRoles instanceof List)) return new String[0];
    List<String> vList = new ArrayList<>();
    for (Object vRole : (List<?>) vRoles) vList.add(String.valueOf(vRole));
    return vList.toArray(new String[0]);
  }

  @Override
  public Iterable<String> getDeclaredUsers() {
    return new ArrayList<>(xSpecRoles().keySet());
  }

  @Override
  public String[] getAllowedRoles(String pAccount) {
    return xRoles(pAccount, "allowed");
  }

  @Override
  public String[] getDeniedRoles(String pAccount) {
    return xRoles(pAccount, "denied");
  }

  @Override
  public synchronized void setSpecifiedRoles(String pAccount, String[] pAllowedRoles, String[] pDeniedRoles) throws Exception {
    // Read, copy and write below are serialized for this node instance.
    ISrcFieldsAspect vFields = fSubSrcContent.getAspect(ISrcFieldsAspect.TYPE);
    if (vFields == null) throw new ScException("Roles can not be specified on " + getSrcUri());
    Map<String, Object> vAll = new LinkedHashMap<>(xSpecRoles());
    // Null and empty arrays count the same; when both are empty the account is dropped instead of
    // stored with two empty lists.
    boolean vNone = (pAllowedRoles == null || pAllowedRoles.length == 0) && (pDeniedRoles == null || pDeniedRoles.length == 0);
    if (vNone) {
      vAll.remove(pAccount);
    } else {
      Map<String, Object> vRoles = new LinkedHashMap<>();
      // List.of rejects null elements, so no role given may be null.
      vRoles.put("allowed", pAllowedRoles != null ? List.of(pAllowedRoles) : List.of());
      vRoles.put("denied", pDeniedRoles != null ? List.of(pDeniedRoles) : List.of());
      vAll.put(pAccount, vRoles);
    }
    // An empty map is stored as null, clearing the field.
    vFields.updateField(FIELD_specRoles, vAll.isEmpty() ? null : vAll);
  }

  /** The responsibilities of an item, kept in its stored field "resps": {account:[resp…]}. */
  protected class RespAspect implements IRespAspect {
    protected final ISrcFieldsAspect fFields;

    protected RespAspect(ISrcFieldsAspect pFields) {
      fFields = pFields;
    }

    protected Map<String, Object> xRead() {
      Object vValue = fFields.getFieldValue(FIELD_resps);
      // A copy, so edits here never touch the stored value until xWrite stores them.
      return vValue instanceof Map ? new LinkedHashMap<>((Map<String, Object>) vValue) : new LinkedHashMap<>();
    }

    protected void xWrite(String pAccount, List<String> pResps) {
      // Locking on the class serializes each read-modify-write of every node, so concurrent
      // writers cannot drop each other's accounts.
      synchronized (WspSrcNode.class) {
        Map<String, Object> vAll = xRead();
        // A null or empty list removes the account, and the field is cleared once no account is
        // left.
        if (pResps == null || pResps.isEmpty()) vAll.remove(pAccount);
        else vAll.put(pAccount, pResps);
        try {
          fFields.updateField(FIELD_resps, vAll.isEmpty() ? null : vAll);
        } catch (Exception e) {
          // Wrapped unchecked because the IInvolvedUser and IRespAspect methods that call this
          // declare no exception.
          throw TunneledException.wrap(e);
        }
      }
    }

    @Override
    public Collection<IInvolvedUser> getInvolvedUsers() {
      // Built from one read of the field; each user keeps its own copy of its list and does not
      // see later changes.
      List<IInvolvedUser> vUsers = new ArrayList<>();
      for (Map.Entry<String, Object> vEntry : xRead().entrySet()) {
        List<String> vResps = new ArrayList<>();
        if (vEntry.getValue() instanceof List) for (Object vResp : (List<?>) vEntry.getValue()) vResps.add(String.valueOf(vResp));
        vUsers.add(new IInvolvedUser() {
          public String getInvolvedAccount() {
            return vEntry.getKey();
          }

          public String[] getUserResponsibilities() {
            return vResps.toArray(new String[0]);
          }

          public void setUserResponsibilities(String[] pResps) {
            // The list is replaced whole and written back for this account alone; a null array
            // makes List.of throw.
            vResps.clear();
            vResps.addAll(List.of(pResps));
            xWrite(vEntry.getKey(), vResps);
          }
        });
      }
      return vUsers;
    }

    @Override
    public void updateInvolvedUser(IUser pUser, String[] pAdds, String[] pRemoves) {
      Object vCurrent = xRead().get(pUser.getAccount());
      List<String> vResps = new ArrayList<>();
      if (vCurrent instanceof List) for (Object vResp : (List<?>) vCurrent) vResps.add(String.valueOf(vResp));
      // Adds are appended in order, skipping any already held; removes are applied afterwards, so
      // a value in both ends up removed. From [a], adds [b, a] and removes [b] give [a].
      if (pAdds != null) for (String vResp : pAdds) if (!vResps.contains(vResp)) vResps.add(vResp);
      if (pRemoves != null) vResps.removeAll(List.of(pRemoves));
      xWrite(pUser.getAccount(), vResps);
    }
  }
}
