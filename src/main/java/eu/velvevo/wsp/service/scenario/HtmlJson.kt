/*
 * Writes an HTML-like element as a JSON object. It holds a tag, an optional atts object, an init
 * object and a ch array. A helper writes localized strings.
 */
package eu.velvevo.wsp.service.scenario

import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.kdo.util.l10n

fun IJsonSerial.tag(name: String, atts: ((IHtmlJsonAtts) -> Unit)? = null, init: ((IJsonSerial) -> Unit)? = null, ch:((IJsonSerial) -> Unit)? = null) {
  obj {
    k("tag").str(name)
    if (atts != null) k("atts").obj {
      //Plain serializers get an adapter writing each attribute as a key
      if (this is IHtmlJsonAtts) atts(this) else atts(object : IHtmlJsonAtts {
        override fun att(name: String, value: CharSequence?) {
          k(name).str(value)
        }

        override fun att(name: String, value: (Appendable) -> Unit) {
          k(name).str(value)
        }
      })
    }
    // Each key is written only when its lambda is non-null.
    if (init != null) k("init").obj(init)
    if (ch != null) k("ch").arr(ch)
  }
}

fun IJsonSerial.strl10n(s:String) {
  str(s.l10n())
}
