/*
 * Fills a ResDesc from streamed JSON: setKey picks a handler for each key's value and registers it
 * with initHandler(fHolder). Known keys set typed fields or delegate to the tags and alts
 * handlers, and every other key goes into the custom map.
 */
package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.JsonHandlerBase
import eu.velvevo.commons.syntax.json.JsonStandardHandler.FragmentJsonStandardHandler

class ResDescHandler(val desc: ResDesc) : JsonHandlerBase() {

  /**
   * Created on the first unknown key and reused, through reset, for later unknown keys.
   */
  var customHandler: FragmentJsonStandardHandler? = null

  override fun setKey(pKey: CharSequence?) {
    when(pKey) {
      "url" -> object : JsonHandlerBase() {
        override fun xSetString(pValue: CharSequence?) {
          desc.url = pValue.toString()
        }
      }.initHandler(fHolder)
      "status" -> object : JsonHandlerBase() {
        override fun xSetNumber(pValue: Double) {
          // JSON numbers arrive as Double, and toInt truncates, so 404.0 becomes 404.
          desc.status = pValue.toInt()
        }
      }.initHandler(fHolder)
      "type" -> object : JsonHandlerBase() {
        override fun xSetString(pValue: CharSequence?) {
          desc.type = pValue.toString()
        }
      }.initHandler(fHolder)
      "permaUrl" -> object : JsonHandlerBase() {
        override fun xSetString(pValue: CharSequence?) {
          desc.permaUrl = pValue.toString()
        }
      }.initHandler(fHolder)
      "title" -> object : JsonHandlerBase() {
        override fun xSetString(pValue: CharSequence?) {
          desc.title = pValue.toString()
        }
      }.initHandler(fHolder)
      "tags" -> ResDescTagsHandler(desc.tags).initHandler(fHolder)
      "alts" -> ResDescAltsHandler(desc).initHandler(fHolder)
      else -> { // Any other key is stored as a custom property
        // Reuses desc.custom when it is already a HashMap; otherwise a new empty one is assigned
        // to it.
        val map = desc.custom as? HashMap<String, Any?> ?: HashMap<String, Any?>().also { desc.custom = it }
        val handler = customHandler ?: FragmentJsonStandardHandler().also { it.initHandler(fHolder); customHandler = it }
        // Hands the map and this key's name to the shared handler before the value is read.
        handler.reset(map, pKey.toString())
      }
    }
  }

}
