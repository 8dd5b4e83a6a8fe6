/*
 * Builds a child context that shares the parent's generator and class loader but gets its own
 * fresh site manager of the same class, then runs a doer there and makes its pages.
 */
package eu.velvevo.kdo.doer

import eu.velvevo.core.dialog.IContext
import eu.velvevo.kdo.dosite.IDoSiteMgr
import eu.velvevo.kdo.gen.DoSiteMgrBase
import eu.velvevo.kdo.gen.IKdoGen
import eu.velvevo.kdo.material.IMaterial

class SubDoCtx(val parent: DoCtx, start: IMaterial, generator: IKdoGen, siteMgr: IDoSiteMgr, genCtx: IContext)
  : DoCtx(start, generator, siteMgr, parent.classLoader, genCtx) {
  companion object {
    fun newSubDoCtx(parent: DoCtx, start: IMaterial, genCtx: IContext): SubDoCtx {
      // Reflectively builds a new manager of the parent manager's class, so that class needs a
      // no-argument constructor and must extend DoSiteMgrBase.
      val siteMgr = parent.siteMgr::class.java.getDeclaredConstructor().newInstance() as DoSiteMgrBase
      val subC = SubDoCtx(parent, start, parent.generator, siteMgr, genCtx)
      // Bound only after the context exists, because the context's constructor already takes this
      // manager.
      siteMgr.initSiteMgr(subC)
      return subC
    }

    /** @param initSubCtx : configures the sub ctx before the publication is done
     */
    inline fun <reified D: IDoerStart> doInSubCtx(parent: DoCtx, start: IMaterial, genCtx: IContext, noinline initSubCtx: ((SubDoCtx) -> Unit)? = null): SubDoCtx {
      val subC = newSubDoCtx(parent, start, genCtx)
      initSubCtx?.let { it(subC) }
      subC.doer<D>().also { it.initCtx(start, subC) }.start(start, subC)
      // Pages are made only after the doer's start has returned.
      subC.siteMgr.makePages()
      return subC
    }
  }
}
