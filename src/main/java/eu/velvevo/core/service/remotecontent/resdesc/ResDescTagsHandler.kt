/*
 * Reads the "tags" object: setKey stores the key in currKey and registers valHandler for that
 * key's value.
 */
package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.JsonHandlerBase

internal class ResDescTagsHandler(val map: ResDescTags) : JsonHandlerBase() { // Handler of "tags" object (map key -> text values)

  var currKey: String? = null
  val valHandler = object : JsonHandlerBase() {
    override fun xSetString(pValue: CharSequence?) {
      // getOrPut creates the list on first use, so a repeated key appends to its existing list.
      currKey?.apply { map.getOrPut(this) { ArrayList() }.add(pValue.toString()) }
    }
  }

  override fun setKey(pKey: CharSequence?) {
    currKey = pKey.toString()
    valHandler.initHandler(fHolder)
  }

}
