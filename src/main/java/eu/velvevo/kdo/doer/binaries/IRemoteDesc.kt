package eu.velvevo.kdo.doer.binaries

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoJson
import eu.velvevo.kdo.doer.IDoJsonisable
import eu.velvevo.kdo.doer.keyAny
import eu.velvevo.kdo.doer.keyStr

/**
 * Decrit un [IRemoteRes] et ses participants mais SANS ses [alts]. Immuable
 * @property url Url de la ressource distance
 * @property status status de la ressource
 * @property permaUrl Si une permanentLink existe, elle permet de retrouver la ressource apres qu'elle soit trouve/creee
 * @property title Titre de la ressource, si connu
 */
interface IRemoteDesc : IRemoteDescCommons, IDoJsonisable, Iterable<IRemoteDescCommons> {
  val url: String
  val status: Int
  val permaUrl: String?
  val liveUrl: String?
  val type: String?
  val title: String?
  val alts: List<IRemoteDescAlt>
  val custom: Map<String, Any>

  /**
   * Falls back to url when permaUrl is null.
   */
  fun url(perma: Boolean) = if (perma) permaUrl ?: url else url

  override fun toJson(json: IDoJson) {
    json.startObj()
    json.key("url").str(url)
    json.key("status").num(status)
    json.keyStr("permaUrl", permaUrl)
    json.keyStr("type", type)
    // Empty tags are omitted rather than written.
    if (tags.isNotEmpty()) json.key("tags").obj(tags)
    json.keyStr("title", title)
    json.keyAny("alts", alts)
    custom.forEach { (k, v) -> json.key(k).any(v) }
    json.endObj()
  }

  // Yields this description first, then each of its alternatives.
  override fun iterator() = object : Iterator<IRemoteDescCommons> {
    val rd = this@IRemoteDesc
    var i = -1
    // Index -1 stands for this description, so two alts give three items (-1, 0, 1).
    override fun hasNext() = i < rd.alts.size
    // The post-increment hands back the old index, so the first call yields this description.
    override fun next(): IRemoteDescCommons = when (val ii = i++) {
      -1    -> rd
      else  -> rd.alts[ii]
    }
  }

  override fun asRemoteDesc(owner: IRemoteDesc, c: DoCtx): IRemoteDesc = this
  override fun asRemoteDesc(): IRemoteDesc? = this

}
