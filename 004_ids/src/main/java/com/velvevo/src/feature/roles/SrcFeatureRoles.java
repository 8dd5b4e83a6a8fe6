package com.velvevo.src.feature.roles;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.core.extpoints.ExtPoints;

/**
 * Roles on the nodes: the roles specified per account on nodes, the roles of the current user,
 * and the ext points that hold the permissions of the roles.
 */
public class SrcFeatureRoles {

  public static final ISrcAspectDef<ExtPoints> EXTPOINTS_ASPECT = new SrcAspectDef<>(ExtPoints.class);

  public static final ISrcAspectDef<IUserRolesAspect> USERROLES_ASPECT = IUserRolesAspect.TYPE;
}
