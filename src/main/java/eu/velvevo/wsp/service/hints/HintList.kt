/*
 * Holds the hints computed for a source date together with family timestamps and removed
 * annotation ids, and writes them all as a single "hintListAnnot" JSON message.
 */
package eu.velvevo.wsp.service.hints

import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.core.hint.IHint

class HintList(val srcDt: Long) : ArrayList<IHint>() {

    val families = HashMap<String, Long>()

    val removes: MutableList<Int> = ArrayList()

    fun publish(json: IJsonSerial) {
        json.obj {
            k("srcDt").num(srcDt)
            k("msg").obj {
                k("type").str("hintListAnnot")
                // metas and remAnnots are written only when non-empty; list is always present, and
                // each hint writes itself into the same serialiser.
                if (families.isNotEmpty()) k("metas").obj { k("families").obj(families) }
                if (removes.isNotEmpty()) k("remAnnots").arr(removes)
                k("list").arr {
                    this@HintList.forEach {
                        it.publish(json)
                    }

                }
            }
        }
    }

}
