/*
 * Collects JSON string values into the given map, appending each one to the list of the most
 * recent key.
 */
package eu.velvevo.kdo.doer.binaries

import eu.velvevo.commons.syntax.json.JsonHandlerBase

class RemoteTagsHandler(val map: RemoteDescTags) : JsonHandlerBase() {

    var currKey : String? = null

    val valHandler = object : JsonHandlerBase() {
        override fun xSetString(pValue: CharSequence) {
            currKey?.also {
                // getOrPut reuses an existing list, so a repeated key adds to its values instead
                // of replacing them.
                map.getOrPut(it) { mutableListOf() }.add(pValue.toString())
            }
        }
    }

    override fun setKey(pKey: CharSequence) {
        currKey = pKey.toString()
        valHandler.initHandler(fHolder)
    }
}
