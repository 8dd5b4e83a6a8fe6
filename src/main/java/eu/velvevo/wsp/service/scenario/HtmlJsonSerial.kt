/*
 * A JSON serializer that also takes attributes and writes each one as a string key.
 */
package eu.velvevo.wsp.service.scenario

import eu.velvevo.commons.syntax.json.JsonSerial

class HtmlJsonSerial(out: Appendable = StringBuilder()) : JsonSerial(out), IHtmlJsonAtts {
  override fun att(name: String, value: CharSequence?) {
    k(name).str(value)
  }

  override fun att(name: String, value: (Appendable) -> Unit) {
    k(name).str(value)
  }
}
