/*
 * Writes one alternative into a JSON object: path, then tags if any, then every custom entry under
 * its own key.
 */
package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.IJsonSerial

internal class IResDescAltJsonWriter(private val resDescAlt: IResDescAlt) : (IJsonSerial)->Unit {
  override fun invoke(obj: IJsonSerial) {
    obj.k("path").str(resDescAlt.path)
    if (resDescAlt.tags.isNotEmpty()) obj.k("tags").obj(resDescAlt.tags)
    resDescAlt.custom.forEach{ kv ->  obj.k(kv.key).any(kv.value) }
  }
}
