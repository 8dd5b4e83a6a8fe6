/*
 * Fills a JSON object from a resource description. Null optional fields are skipped and tags are
 * omitted when empty.
 */
package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.IJsonSerial

internal class IResDescJsonWriter(private val resDesc: IResDesc, private val json: IJsonSerial) : (IJsonSerial)->Unit {
  override fun invoke(obj: IJsonSerial) {
    obj.k("url").str(resDesc.url)
    obj.k("status").num(resDesc.status)
    resDesc.permaUrl?.also{obj.k("permaUrl").str(it)}
    resDesc.type?.also{obj.k("type").str(it)}
    if (resDesc.tags.isNotEmpty()) obj.k("tags").obj(resDesc.tags)
    resDesc.title?.also{obj.k("title").str(it)}
    // "alts" is always present, possibly as an empty array. Each alt serializes itself through
    // toJson.
    obj.k("alts").arr { resDesc.alts.forEach { it.toJson(this) } }
    resDesc.custom.forEach{ kv ->  obj.k(kv.key).any(kv.value) }
  }
}
