package com.velvevo.src.feature.rights;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.uris.SrcFeatureUris;

/**
 * Rights on the nodes. Reading (RIGHT_READ) is always allowed; writing (RIGHT_WRITE) is refused
 * on a node when it or one of its ancestors has the stored field "srcReadOnly" set to true.
 */
public class SrcFeatureRights {
  public static final int RIGHT_READ = 1;
  public static final int RIGHT_WRITE = 4;

  public static final String DATAKEY_SRCREADONLY = FieldsCollectorBuilder.declareDataKey("srcReadOnly");

  /** True when all the rights of the mask pRights are allowed on the node. */
  public static boolean isAllowed(ISrcNode pNode, int pRights) throws Exception {
    if ((pRights & RIGHT_WRITE) == 0) return true;
    String vUri = pNode.getSrcUri();
    while (true) {
      ISrcNode vNode = pNode.findNodeByUri(vUri);
      if (vNode != null && vNode.getContentStatus() > 0 && Boolean.TRUE.equals(SrcFeatureFields.getField(vNode, DATAKEY_SRCREADONLY))) return false;
      if (vUri.isEmpty()) return true;
      vUri = SrcFeatureUris.extractParentFromUri(vUri);
    }
  }
}
