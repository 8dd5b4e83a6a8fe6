package eu.velvevo.wspfs;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.helpers.base.SrcNodeWrapper;

/**
 * A node of the content tree of a file-system workspace whose users have roles: the nodes give
 * the ext points of the provider, which hold the permissions of the roles.
 */
public class WspFsRoot extends SrcNodeWrapper {
  protected final FsWspDefinition fWspDef;

  public WspFsRoot(FsWspDefinition pWspDef, ISrcNode pSubSource) {
    super(pSubSource);
    fWspDef = pWspDef;
  }

  @Override
  protected ISrcNode xCreateSrcNode(ISrcNode pSubSource) {
    return new WspFsRoot(fWspDef, pSubSource);
  }

  @Override
  protected Object getAspectForThis(ISrcAspectDef pDefinition) {
    if (pDefinition == SrcFeatureRoles.EXTPOINTS_ASPECT) return fWspDef.fWspProvider.getExtPoints();
    return super.getAspectForThis(pDefinition);
  }
}
