/*
 * Minimal writer contract that outputs plain text through a single str call.
 */
package eu.velvevo.kdo.doer

interface IDoTxt : IDoSerializer {
   fun str(t: CharSequence)
}
