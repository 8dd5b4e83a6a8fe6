/*
 * Contract for output pieces that write themselves into a given Appendable.
 */
package eu.velvevo.kdo.doer

interface IDoFragment {
  fun publish(out: Appendable)
}
