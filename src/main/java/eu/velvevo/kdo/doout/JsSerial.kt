/*
 * A JsonSerial used to emit JavaScript. Raw expressions, callback-built expressions, bodies and
 * parameter lists are bracketed by pushed statuses. startBody must be paired with endBody, and
 * startParams with endParams.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.kdo.doer.IDoJs

class JsSerial(out: Appendable): JsonSerial(out) {

  override fun onEndVal() {
    super.onEndVal()
    // Going back from ended to start lets another top-level value follow.
    if(currentStatus == SerialStatus.ended) {
      currentStatus = SerialStatus.start
    }
  }

  val inStruct get() = currentStatus == SerialStatus.inObj || currentStatus == SerialStatus.inArr

  fun exp(str: CharSequence) {
    onStartVal()
    out.append(str)
    onEndVal()
  }

  fun exp(js: IDoJs, cb: IDoJs.()->Unit) {
    onStartVal()
    // The pushed start status makes the callback's output a fresh top-level sequence. popStatus
    // then restores the outer state without calling onEndVal.
    pushStatus(SerialStatus.start)
    js.cb()
    popStatus()
  }

  fun param(js: IDoJs, cb: IDoJs.()->Unit) {
    onStartVal()
    pushStatus(SerialStatus.start)
    js.cb()
    popStatus()
  }

  fun startBody() {
    onStartVal()
    pushStatus(SerialStatus.start)
  }
  fun endBody() {
    popStatus()
  }

  fun startParams() {
    // Parameters are tracked with array status, so each one is handled as an array element.
    pushStatus(SerialStatus.inArr)
  }

  fun endParams() {
    popStatus()
  }


}
