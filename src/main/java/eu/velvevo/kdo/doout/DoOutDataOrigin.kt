/*
 * Forwards HTML events to sub while keeping one origin slot per open element, so addDataOrigin can
 * tag the current element with a data-origin attribute.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.material.IMaterial

class DoOutDataOrigin(val sub: IDoHtml): IDoHtml {
  val stackDataOri = ArrayList<String?>()
  fun addDataOrigin(m: IMaterial) {
    // Example: if the outer element holds "a" and the current one holds null, o is "a"; when no
    // origin has been recorded, o is null.
    val o = stackDataOri.lastOrNull { it != null }
    val s = m.dataOrigin(o)
    if (s != null) {
      // Needs an open element, because it writes to the slot of the innermost one.
      stackDataOri[stackDataOri.size - 1] = s
      att("data-origin", s)
    }
  }

  override fun att(name: String, value: CharSequence?) = sub.att(name, value)

  override fun att(name: String) = sub.att(name)

  override fun txt(t: CharSequence) = sub.txt(t)

  override fun txt(cb: (Appendable) -> Unit) = sub.txt(cb)

  override fun comment(t: CharSequence) = sub.comment(t)

  override fun startElt(name: String) {
    stackDataOri.add(null)
    sub.startElt(name)
  }

  override fun endElt() {
    stackDataOri.removeLast()
    sub.endElt()
  }

  override fun close() = sub.close()

  override val isPolyglot: Boolean get() = sub.isPolyglot

  override fun <T> inSerializer(cb: (Any) -> T?): T? {
    return cb(this) ?: sub.inSerializer(cb)
  }

  override var hLevel: Int
    get() = sub.hLevel
    set(value) { sub.hLevel = value }

  override fun directive(command: Any) = sub.directive(command)
}
