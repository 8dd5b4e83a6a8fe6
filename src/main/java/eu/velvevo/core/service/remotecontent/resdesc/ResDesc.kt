/*
 * Holds a remote resource description as mutable properties that start empty: url "", status 0,
 * null optional fields, no alternatives and no custom entries.
 */
package eu.velvevo.core.service.remotecontent.resdesc

/** A description filled by ResDescHandler. */
class ResDesc(override var url: String = "") : IResDesc {
  override var status: Int = 0
  override var permaUrl: String? = null
  override var type: String? = null
  override var title: String? = null
  override val tags = ResDescTags()
  override val alts = ArrayList<ResDescAlt>()
  override var custom: Map<String, Any?> = emptyMap()
}
