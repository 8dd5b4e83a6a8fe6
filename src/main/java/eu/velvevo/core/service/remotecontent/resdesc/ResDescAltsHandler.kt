package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.JsonHandlerBase
import eu.velvevo.commons.syntax.json.JsonStandardHandler.FragmentJsonStandardHandler

internal class ResDescAltsHandler(val desc: ResDesc) : JsonHandlerBase() {
  var alt: ResDescAlt? = null
  var customHandler: FragmentJsonStandardHandler? = null
  override fun xStartObject() {
    // Each JSON object adds a new alt, and the keys that follow fill it.
    alt = ResDescAlt().also { desc.alts.add(it) }
  }

  override fun setKey(pKey: CharSequence?) {
    // Keys seen before any object are ignored.
    val alt = this.alt?:return
    if(pKey == "path") {
      ResDescAltPathHandler(alt).initHandler(fHolder)
    } else if (pKey == "tags") {
      ResDescTagsHandler(alt.tags).initHandler(fHolder)
    } else {
      // Unknown keys go to the alt's custom map. A custom map that is not a HashMap is
      // replaced by an empty one. One fragment handler is reused through reset.
      val map = (alt.custom as? HashMap<String, Any?>) ?: HashMap<String, Any?>().also { alt.custom = it }
      (customHandler ?: FragmentJsonStandardHandler().also { it.initHandler(fHolder);customHandler = it }).reset(map, pKey.toString())
    }
  }
}
