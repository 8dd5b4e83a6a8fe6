/*
 * Writes plain text straight to an Appendable, closing it on close() when it is AutoCloseable.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoTxt

open class DoTxtToAppendable<T: Appendable>(val out: T): IDoTxt {
  override fun str(t: CharSequence) {
    out.append(t)
  }

  override fun close() {
    if (out is AutoCloseable) out.close()
  }
}
