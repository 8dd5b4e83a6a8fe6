package com.velvevo.src.feature.fields;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * The fields that a node stores beside its content (ids, trash state...).
 */
public interface ISrcFieldsAspect {

  ISrcAspectDef<ISrcFieldsAspect> TYPE = new SrcAspectDef<>(ISrcFieldsAspect.class);

  /** The value of a stored field, null when the node has none. */
  Object getFieldValue(String pKey);

  /** Stores a field; a null value removes it. Throws for a field that cannot be written. */
  void updateField(String pKey, Object pValue) throws Exception;
}
