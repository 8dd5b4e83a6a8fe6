package com.velvevo.src.feature.roles;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.extpoints.ExtPoints;

import java.util.Arrays;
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
   * The roles the thread user gets on the node from its ancestors, from the root down: the roles
   * allowed on an ancestor are added, those denied are removed.
   */
  public static String[] getInheritedRolesForEdit(ISrcNode pNode) {
    IUser vUser = ThreadUser.getUser();
    TreeSet<String> vRoles = new TreeSet<>();
    if (vUser == null || pNode.getSrcUri().isEmpty()) return new String[0];
    String vUri = pNode.getSrcUri();
    java.util.List<String> vAncestors = new java.util.ArrayList<>();
    do {
      vUri = SrcFeatureUris.extractParentFromUri(vUri);
      vAncestors.add(0, vUri);
    } while (!vUri.isEmpty());
    for (String vAncestorUri : vAncestors) {
      ISrcNode vAncestor = pNode.findNodeByUri(vAncestorUri);
      IRolesSpecifier vSpec = vAncestor != null ? vAncestor.getAspect(ROLESSPECIFIER_ASPECT) : null;
      if (vSpec == null) continue;
      String[] vAllowed = vSpec.getAllowedRoles(vUser.getAccount());
      if (vAllowed != null) vRoles.addAll(Arrays.asList(vAllowed));
      String[] vDenied = vSpec.getDeniedRoles(vUser.getAccount());
      if (vDenied != null) vRoles.removeAll(Arrays.asList(vDenied));
    }
    return vRoles.toArray(new String[0]);
  }
}
