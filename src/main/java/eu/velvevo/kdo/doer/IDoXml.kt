/*
 * XML writer contract: startElt/endElt bracket elements, and txt(cb) gathers callback output in a
 * pooled builder before one txt call.
 */
package eu.velvevo.kdo.doer

import eu.velvevo.commons.pools.PoolBuffers

interface IDoXml : IDoSerializer {
   fun att(name: String, value: CharSequence?)
   fun txt(t: CharSequence)
   fun txt(cb: (Appendable)->Unit) {
      val b = PoolBuffers.popStringBuilder()
      cb(b)
      txt(b)
      PoolBuffers.freeStringBuilder(b)
   }
   fun comment(t: CharSequence)
   fun startElt(name: String)
   fun endElt()
}
