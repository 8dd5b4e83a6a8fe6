package com.velvevo.src.feature.roles;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.extpoints.ExtPoints;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Roles on the nodes: the roles specified per account on nodes, the roles of the current user,
 * and the ext points that hold the permissions of the roles.
 */
public class SrcFeatureRoles {

  public static final ISrcAspectDef<ExtPoints> EXTPOINTS_ASPECT = new SrcAspectDef<>(ExtPoints.class);

  public static final ISrcAspectDef<IUserRolesAspect> USERROLES_ASPECT = IUserRolesAspect.TYPE;

  public static final ISrcAspectDef<IRolesSpecifier> ROLESSPECIFIER_ASPECT = new SrcAspectDef<>(IRolesSpecifier.class);

  /**
   * The roles of the thread user on the node: the roles of the user, then, from the root down to
   * the node, the roles allowed are added and those denied removed.
   */
  public static RolesSet getRoles(ISrcNode pNode) {
    IUser vUser = ThreadUser.getUser();
    RolesSet vRoles = new RolesSet();
    if (vUser == null) return vRoles;
    IRolesCurrentUser vUserRoles = (IRolesCurrentUser) vUser.getAdapted(IRolesCurrentUser.class);
    if (vUserRoles != null && vUserRoles.getUserRoles() != null) vRoles.addAll(vUserRoles.getUserRoles());
    xApplySpecified(pNode, vUser.getAccount(), vRoles, true);
    return vRoles;
  }

  /**
   * The roles the thread user gets on the node from its ancestors, from the root down: the roles
   * allowed on an ancestor are added, those denied are removed.
   */
  public static String[] getInheritedRolesForEdit(ISrcNode pNode) {
    IUser vUser = ThreadUser.getUser();
    TreeSet<String> vRoles = new TreeSet<>();
    if (vUser == null) return new String[0];
    xApplySpecified(pNode, vUser.getAccount(), vRoles, false);
    return vRoles.toArray(new String[0]);
  }

  /** Applies the roles specified from the root down to the node's parent (and the node when pWithNode). */
  protected static void xApplySpecified(ISrcNode pNode, String pAccount, Set<String> pRoles, boolean pWithNode) {
    String vUri = pNode.getSrcUri();
    List<String> vUris = new ArrayList<>();
    if (pWithNode) vUris.add(vUri);
    while (!vUri.isEmpty()) {
      vUri = SrcFeatureUris.extractParentFromUri(vUri);
      vUris.add(0, vUri);
    }
    for (String vAncestorUri : vUris) {
      ISrcNode vAncestor = pNode.findNodeByUri(vAncestorUri);
      IRolesSpecifier vSpec = vAncestor != null ? vAncestor.getAspect(ROLESSPECIFIER_ASPECT) : null;
      if (vSpec == null) continue;
      String[] vAllowed = vSpec.getAllowedRoles(pAccount);
      if (vAllowed != null) pRoles.addAll(Arrays.asList(vAllowed));
      String[] vDenied = vSpec.getDeniedRoles(pAccount);
      if (vDenied != null) pRoles.removeAll(Arrays.asList(vDenied));
    }
  }
}
