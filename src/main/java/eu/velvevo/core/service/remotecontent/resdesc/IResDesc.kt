package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.IJsonSerial

/**
 * Description of a remote resource: its url and status, optional permanent url, type and title,
 * tags, alternatives and custom entries.
 */
interface IResDesc : IResDescCommons {
  val url: String
  val status: Int
  val permaUrl: String?
  val type: String?
  val title: String?
  val alts: List<IResDescAlt>
  val custom: Map<String, Any?>

  /** Writes this description as one JSON object. */
  fun toJson(json: IJsonSerial) {
    json.obj(IResDescJsonWriter(this, json))
  }
}
