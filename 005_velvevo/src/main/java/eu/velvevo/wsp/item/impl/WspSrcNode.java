package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.HWorkspace;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.fields.ISrcFieldsAspect;
import com.velvevo.src.feature.ids.IFindNodeByCtIdAspect;
import com.velvevo.src.feature.ids.IFindNodeByIdAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a workspace's content tree over a node of its provider's tree. It gives the
 * workspace, the item of XML files, and the roles specified per account on it (kept in the
 * stored field "specRoles": {account:{allowed:[..], denied:[..]}}).
 */
public class WspSrcNode extends SrcNodeWrapper implements IWspSrc, IFindNodeByIdAspect, IFindNodeByCtIdAspect, IRolesSpecifier {
  public static final String FIELD_specRoles = "specRoles";
  /** The title of an item (read only). */
  public static final String FIELD_itTi = "itTi";

  protected final IHWorkspace fWorkspace;

  public WspSrcNode(IHWorkspace pWorkspace, ISrcNode pSubSource) {
    super(pSubSource);
    fWorkspace = pWorkspace;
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
    if (pDefinition == ITEM_ASPECT_TYPE || pDefinition == ITEMDEF_ASPECT_TYPE) return ItemLinks.isItem(this) ? new Item(this) : null;
    if (pDefinition == ISrcFieldsAspect.TYPE) {
      ISrcFieldsAspect vSub = fSubSrcContent.getAspect(ISrcFieldsAspect.TYPE);
      return vSub == null ? null : new ISrcFieldsAspect() {
        public Object getFieldValue(String pKey) {
          if (FIELD_itTi.equals(pKey)) {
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
    if (pDefinition == IFindNodeByIdAspect.TYPE || pDefinition == IFindNodeByCtIdAspect.TYPE) return this;
    if (pDefinition == SrcFeatureRoles.ROLESSPECIFIER_ASPECT) return getContentStatus() > 0 ? this : null;
    return super.getAspectForThis(pDefinition);
  }

  /** Writing the content tells the workspace when the stream is closed. */
  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    OutputStream vOut = super.newOutputStream(pEnsureBuffered);
    if (!(fWorkspace instanceof HWorkspace) || vOut == null) return vOut;
    return new FilterOutputStream(vOut) {
      boolean fClosed;

      @Override
      public void write(byte[] pB, int pOff, int pLen) throws IOException {
        out.write(pB, pOff, pLen);
      }

      @Override
      public void close() throws IOException {
        super.close();
        if (!fClosed) {
          fClosed = true;
          ((HWorkspace) fWorkspace).onSrcChanged(WspSrcNode.this, SrcFeatureIds.getSrcId(WspSrcNode.this), false);
        }
      }
    };
  }

  @Override
  public void removeSrc() throws Exception {
    String vSrcId = SrcFeatureIds.getSrcId(this);
    super.removeSrc();
    if (fWorkspace instanceof HWorkspace) ((HWorkspace) fWorkspace).onSrcChanged(this, vSrcId, true);
  }

  @Override
  public ISrcNode findNodeById(String pSrcId) {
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
    return vValue instanceof Map ? (Map<String, Object>) vValue : Collections.emptyMap();
  }

  protected String[] xRoles(String pAccount, String pKind) {
    Object vAccount = xSpecRoles().get(pAccount);
    Object vRoles = vAccount instanceof Map ? ((Map<?, ?>) vAccount).get(pKind) : null;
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
    ISrcFieldsAspect vFields = fSubSrcContent.getAspect(ISrcFieldsAspect.TYPE);
    if (vFields == null) throw new ScException("Roles can not be specified on " + getSrcUri());
    Map<String, Object> vAll = new LinkedHashMap<>(xSpecRoles());
    boolean vNone = (pAllowedRoles == null || pAllowedRoles.length == 0) && (pDeniedRoles == null || pDeniedRoles.length == 0);
    if (vNone) {
      vAll.remove(pAccount);
    } else {
      Map<String, Object> vRoles = new LinkedHashMap<>();
      vRoles.put("allowed", pAllowedRoles != null ? List.of(pAllowedRoles) : List.of());
      vRoles.put("denied", pDeniedRoles != null ? List.of(pDeniedRoles) : List.of());
      vAll.put(pAccount, vRoles);
    }
    vFields.updateField(FIELD_specRoles, vAll.isEmpty() ? null : vAll);
  }
}
