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
  val type: String?
  val title: String?
  val alts: List<IRemoteDescAlt>
  val custom: Map<String, Any?>

  /**
   * Falls back to url when no permaUrl exists, so the result is never null.
   */
  fun url(perma: Boolean) = if (perma) permaUrl ?: url else url

  override fun toJson(json: IDoJson) {
    json.startObj()
    json.key("url").str(url)
    json.key("status").num(status)
    json.keyStr("permaUrl", permaUrl)
    json.keyStr("type", type)
    // The tags key is left out entirely when there are no tags.
    if(tags.isNotEmpty())
      json.key("tags").obj(tags)
    json.keyStr("title", title)
    json.keyAny("alts", alts)
    // Custom entries become top-level keys next to the fixed ones, written last.
    custom.forEach { (k, v) ->  json.key(k).any(v) }
    json.endObj()
  }

  /** Parcourt d'abord cette ressource, puis chacune de ses alternatives. */
  override fun iterator(): Iterator<IRemoteDescCommons> = object : Iterator<IRemoteDescCommons> {
    val rd = this@IRemoteDesc
    var i = -1

    override fun hasNext() = i < rd.alts.size

    // The iterator yields this resource first, then each alternative in order. For 2 alts: i goes
    // -1, 0, 1 and yields rd, alts[0], alts[1]; hasNext turns false when i reaches 2.
    override fun next(): IRemoteDescCommons = if (-1 == i++) rd else rd.alts[i - 1]
  }

  override fun asRemoteDesc(owner: IRemoteDesc, c: DoCtx): IRemoteDesc = this
  override fun asRemoteDesc(): IRemoteDesc? = this
}
