package eu.velvevo.core.service.remotecontent.resdesc

import eu.velvevo.commons.syntax.json.JsonHandlerBase

/** Reads the "path" string of an alternative. */
class ResDescAltPathHandler(val alt: ResDescAlt) : JsonHandlerBase() {
  override fun xSetString(pValue: CharSequence?) {
    alt.path = pValue.toString()
  }
}
