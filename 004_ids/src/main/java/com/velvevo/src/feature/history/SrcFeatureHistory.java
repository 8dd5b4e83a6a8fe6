package com.velvevo.src.feature.history;

import com.velvevo.src.feature.fields.FieldsCollectorBuilder;

/**
 * The history of the nodes: a node may be trashed (kept, but marked as deleted).
 */
public class SrcFeatureHistory {

  /** Field key: Boolean.TRUE when the node is in the trash. */
  public static final String DATAKEY_SRCTRASHED = FieldsCollectorBuilder.declareDataKey("srcTrashed");
}
