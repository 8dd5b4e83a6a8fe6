/*
 * Wraps a fixed fragment string and appends it unchanged to the output when published.
 */
package eu.velvevo.kdo.doer

open class DoFragment(val mlFragment: String): IDoFragment {
  override fun publish(out: Appendable) {
    out.append(mlFragment)
  }
}
