package eu.velvevo.core.service.remotecontent.resdesc

/** An alternative filled by ResDescAltsHandler. */
class ResDescAlt : IResDescAlt {
  override var path: String = ""
  override val tags = ResDescTags()
  override var custom: Map<String, Any?> = emptyMap()
}
