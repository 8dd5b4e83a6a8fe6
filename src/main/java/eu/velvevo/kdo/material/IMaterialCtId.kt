/*
 * Material with an optional ctId, whose value SrcFeatureIds extracts.
 */
package eu.velvevo.kdo.material

import com.velvevo.src.feature.ids.SrcFeatureIds

interface IMaterialCtId {
  val ctId : String?
  val ctIdValue : String? get() = SrcFeatureIds.extractCtIdValueFromSrcCtId(ctId)
}
