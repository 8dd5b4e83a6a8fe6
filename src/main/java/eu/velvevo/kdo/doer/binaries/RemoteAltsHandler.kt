/*
 * Builds the alternative entries of a RemoteDesc from JSON. Each object start appends a fresh
 * RemoteDescAlt, and each later key sends its value to a handler for path, to a RemoteTagsHandler
 * for tags, or to a shared fragment handler that stores the value in the current alt's custom map.
 */
package eu.velvevo.kdo.doer.binaries

import eu.velvevo.commons.syntax.json.JsonHandlerBase
import eu.velvevo.commons.syntax.json.JsonStandardHandler.FragmentJsonStandardHandler

internal class RemoteAltsHandler(val desc: RemoteDesc) : JsonHandlerBase() {

  var alt : RemoteDescAlt? = null
  var customHandler: FragmentJsonStandardHandler? = null

  /**
   * Making the new alt current is what makes the following keys fill this entry rather than the
   * previous one.
   */
  override fun xStartObject() { RemoteDescAlt().also { desc.alts.add(it); alt = it } }
  override fun setKey(pKey: CharSequence?) {
    // A key that arrives before any object has started is ignored.
    val currAlt = alt ?: return
    when(pKey) {
      "path" -> object: JsonHandlerBase() {
        override fun xSetString(pValue: CharSequence?) {
          currAlt.path = pValue.toString()
        }
      }.initHandler(fHolder)
      "tags" -> RemoteTagsHandler(currAlt.tags).initHandler(fHolder)
      // Any other key is collected into the alt's custom map.
      else -> (
        if (currAlt.custom is HashMap<*,*>) currAlt.custom as HashMap<String,Any?>
        else HashMap<String, Any>().also { currAlt.custom = it }
      ).let { dest ->
        (customHandler ?: FragmentJsonStandardHandler().also { it.initHandler(fHolder); customHandler = it })
          .reset(dest, pKey.toString())
      }
    }
  }
}
