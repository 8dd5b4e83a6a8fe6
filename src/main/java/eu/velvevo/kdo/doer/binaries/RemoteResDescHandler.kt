/*
 * Fills a RemoteDesc from the keys of one JSON object. A known key gets a one-off handler that
 * converts its value and writes the matching field, while tags and alts go to their own handlers.
 * Any other key goes to one reused fragment handler that records it in the custom map.
 */
package eu.velvevo.kdo.doer.binaries

import eu.velvevo.commons.syntax.json.JsonHandlerBase
import eu.velvevo.commons.syntax.json.JsonStandardHandler.FragmentJsonStandardHandler

internal class RemoteResDescHandler(val desc: RemoteDesc) : JsonHandlerBase() {

  /**
   * Created on the first unknown key and then reset for each later one, so it is never built
   * twice.
   */
  var customHandler: FragmentJsonStandardHandler? = null

  /**
   * An existing HashMap in custom is reused, but any other custom value is replaced by a new map.
   */
  override fun setKey(pKey: CharSequence?) {
    when(pKey) {
      "url" -> object: JsonHandlerBase() {
        override fun xSetString(pValue: CharSequence?) {
          desc.url = pValue.toString()
        }
      }.initHandler(fHolder)
      "status" -> object: JsonHandlerBase() {
        override fun xSetNumber(pValue: Double) {
          // toInt truncates toward zero, so 200.9 is stored as 200.
          desc.status = pValue.toInt()
        }
      }.initHandler(fHolder)
      "type" -> object: JsonHandlerBase() {
        override fun xSetString(pValue: CharSequence?) {
          desc.type = pValue.toString()
        }
      }.initHandler(fHolder)
      "permaUrl" -> object: JsonHandlerBase() {
        override fun xSetString(pValue: CharSequence?) {
          desc.permaUrl = pValue.toString()
        }
      }.initHandler(fHolder)
      "title" -> object: JsonHandlerBase() {
        override fun xSetString(pValue: CharSequence?) {
          desc.title = pValue.toString()
        }
      }.initHandler(fHolder)
      "tags" -> RemoteTagsHandler(desc.tags).initHandler(fHolder)
      "alts" -> RemoteAltsHandler(desc).initHandler(fHolder)
      // Any other key is collected into the custom map.
      else -> (
        if (desc.custom is HashMap<*,*>) desc.custom as HashMap<String,Any?>
        else HashMap<String, Any>().also { desc.custom = it }
      ).let { dest ->
        (customHandler ?: FragmentJsonStandardHandler().also { it.initHandler(fHolder); customHandler = it })
          .reset(dest, pKey.toString())
      }
    }
  }
}
