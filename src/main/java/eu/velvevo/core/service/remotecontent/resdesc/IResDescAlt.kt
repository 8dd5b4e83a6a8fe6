package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.IJsonSerial

/** An alternative of a remote resource: its path, tags and custom entries. */
interface IResDescAlt : IResDescCommons {
  val path: String
  val custom: Map<String, Any?>

  /** Writes this alternative as one JSON object. */
  fun toJson(json: IJsonSerial) {
    json.obj(IResDescAltJsonWriter(this))
  }
}
