/*
 * Maps field keys to values of source nodes. fillFields passes each key of a collector to
 * getField. getField answers the keys computed from an ISrcNode first, then the ids through
 * SrcFeatureIds, and otherwise reads a stored value from the node's ISrcFieldsAspect. updateFields
 * writes stored fields through that same aspect.
 */
package com.velvevo.src.feature.fields;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.util.collector.IDatasCollector;

import java.util.Map;

/**
 * The fields of the nodes: values computed from the node (URI, name, status, dates, size, type,
 * ids) and the values the node stores (ISrcFieldsAspect).
 */
public class SrcFeatureFields {

  /**
   * The switch in getField matches these literal strings, so renaming a key means changing it in
   * both places.
   */
  public static final String DATAKEY_SRCURI = FieldsCollectorBuilder.declareDataKey("srcUri");
  public static final String DATAKEY_CONTENTNAME = FieldsCollectorBuilder.declareDataKey("srcNm");
  public static final String DATAKEY_SRCST = FieldsCollectorBuilder.declareDataKey("srcSt");
  public static final String DATAKEY_SRCDT = FieldsCollectorBuilder.declareDataKey("srcDt");
  public static final String DATAKEY_SRCTREEDT = FieldsCollectorBuilder.declareDataKey("srcTreeDt");
  public static final String DATAKEY_SRCLEN = FieldsCollectorBuilder.declareDataKey("srcLen");
  public static final String DATAKEY_SRCTYPE = FieldsCollectorBuilder.declareDataKey("srcTy");
  public static final String DATAKEY_SRCID = FieldsCollectorBuilder.declareDataKey("srcId");
  public static final String DATAKEY_SRCCTID = FieldsCollectorBuilder.declareDataKey("srcCtId");
  public static final String DATAKEY_SRCREFURI = FieldsCollectorBuilder.declareDataKey("srcRefUri");

  /** Puts in the collector the value of each of its keys for this node. */
  public static void fillFields(ISrcNode pNode, IDatasCollector pFields) throws Exception {
    for (String vKey : pFields.getDataKeys()) {
      pFields.putData(vKey, getField(pNode, vKey));
    }
  }

  /** The value of one field, null when the node has none. */
  public static Object getField(ISrcContent pContent, String pKey) throws Exception {
    if (pContent instanceof ISrcNode) {
      ISrcNode vNode = (ISrcNode) pContent;
      switch (pKey) {
        case "srcUri": return vNode.getSrcUri();
        case "srcNm": return vNode.getContentName();
        case "srcSt": return vNode.getContentStatus();
        // Dates exist only for an existing node: status -1 gives null, while 1 (file) or 2
        // (folder) gives the date.
        case "srcDt": return vNode.getContentStatus() > 0 ? vNode.getLastModif() : null;
        case "srcTreeDt": return vNode.getContentStatus() > 0 ? vNode.getTreeLastModif() : null;
        // Size exists only for a file; a folder or a missing node gives null.
        case "srcLen": return vNode.getContentStatus() == ISrcNode.STATUS_FILE ? vNode.getContentSize() : null;
        case "srcTy": return vNode.getContentType();
        case "srcRefUri": return SrcFeatureIds.getRefUri(vNode);
        default:
      }
    }
    // Reached by any content, node or not, and by node keys that the switch does not compute.
    if ("srcId".equals(pKey)) return SrcFeatureIds.getSrcId(pContent);
    if ("srcCtId".equals(pKey)) return SrcFeatureIds.getSrcCtId(pContent);
    // Any other key is read from the stored fields; a content without this aspect gives null.
    ISrcFieldsAspect vAspect = pContent.getAspect(ISrcFieldsAspect.TYPE);
    return vAspect != null ? vAspect.getFieldValue(pKey) : null;
  }

  /** Writes stored fields of a node. */
  public static void updateFields(ISrcNode pNode, Map<String, Object> pFields) throws Exception {
    ISrcFieldsAspect vAspect = pNode.getAspect(ISrcFieldsAspect.TYPE);
    // Fails before any write when the node stores no fields. Otherwise entries are written in the
    // map's order, and an entry that throws stops the loop with the earlier ones already written.
    if (vAspect == null) throw new UnsupportedOperationException("Fields can not be written on " + pNode.getSrcUri());
    for (Map.Entry<String, Object> vEntry : pFields.entrySet()) {
      vAspect.updateField(vEntry.getKey(), vEntry.getValue());
    }
  }
}
