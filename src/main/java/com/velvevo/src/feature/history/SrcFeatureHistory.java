package com.velvevo.src.feature.history;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.FieldsCollectorBuilder;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.ids.SrcFeatureIds;

/**
 * The history of the nodes: a node may be trashed (kept, but marked as deleted).
 */
public class SrcFeatureHistory {

  /** Field key: Boolean.TRUE when the node is in the trash. */
  public static final String DATAKEY_SRCTRASHED = FieldsCollectorBuilder.declareDataKey("srcTrashed");

  /** The node of id pSrcId when it is in the trash, else null. */
  public static ISrcNode getTrashedNode(ISrcNode pRoot, String pSrcId) throws Exception {
    ISrcNode vNode = pSrcId != null ? SrcFeatureIds.findNodeById(pRoot, pSrcId) : null;
    return vNode != null && Boolean.TRUE.equals(SrcFeatureFields.getField(vNode, DATAKEY_SRCTRASHED)) ? vNode : null;
  }
}
