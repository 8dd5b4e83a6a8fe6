package com.velvevo.src.feature.roles;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.Set;

/**
 * Gives the roles the current thread user holds on the nodes of a tree.
 */
public interface IUserRolesAspect {

  ISrcAspectDef<IUserRolesAspect> TYPE = new SrcAspectDef<>(IUserRolesAspect.class);

  Set<String> getUserRoles(ISrcNode pNode);
}
