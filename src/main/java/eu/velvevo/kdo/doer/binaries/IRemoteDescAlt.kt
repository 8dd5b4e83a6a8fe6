package eu.velvevo.kdo.doer.binaries

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoJson
import eu.velvevo.kdo.doer.IDoJsonisable

/**
 * Alternative directe pour une description de distant. Donne son path, ses tags et ses infos {@link #custom}
 */
interface IRemoteDescAlt : IRemoteDescCommons, IDoJsonisable {

  /** Le path de l'alternative */
  val path: String

  /** Des infos spécifiques à cette alt */
  var custom: Map<String, Any>

  /**
   * Sérialisation json
   */
  override fun toJson(json: IDoJson) {
    json.startObj()
    json.key("path").str(path)
    if (tags.isNotEmpty())
      json.key("tags").obj(tags)
    // Custom entries sit beside "path" and "tags", so a custom key with either name would write
    // that key twice.
    custom.forEach {
      json.key(it.key).any(it.value)
    }
    json.endObj()
  }

  override fun asRemoteDesc(owner: IRemoteDesc, c: DoCtx): IRemoteDesc {
    // The path is resolved against the owner's url, and the result goes through the shared
    // description cache.
    return c.doer(DoerRemoteDescs::class.java).getRemoteDesc(resolveUrl(owner.url, path))
  }
}
