package eu.velvevo.wsp.service.hints

import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.core.hint.IHint

class HintList(val srcDt: Long) : ArrayList<IHint>() {
  /**
   * Family key to timestamp; buildHints uses putIfAbsent, so the first entry per key wins.
   */
  val families = HashMap<String, Long>()
  val removes = mutableListOf<Int>()
  
  fun publish(json: IJsonSerial) {
    json.obj {
      k("srcDt").num(srcDt)
      k("msg").obj {
        k("hints").arr {
          forEach { hint ->
            hint.publish(json)
          }
        }
      }
    }
  }
}
