/*
 * Keeps one site page per pair of material and page doer, compared by identity, creating it on
 * first request and returning the stored page afterwards. Pages restored from references are
 * entered into the same map, and a second page for a pair already present is rejected.
 */
package eu.velvevo.kdo.organizers

import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.DoerCtx
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.doer.IDoerPageCtrl
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial

open class DoSingleton : DoerCtx(), IDoerPageCtrl {
  protected val map = HashMap<SingletonKey, IDoSitePage<*>>()

  fun <M : IMaterial> getOrAddPage(mRoot: M, pageDoer: IDoerPage<M>, onAdded: ((IDoSitePage<M>) -> Unit)? = null): IDoSitePage<M> {
    SingletonKey(mRoot, pageDoer).also { k ->
      var p = map[k] as IDoSitePage<M>?
      if (p == null) {
        // onAdded runs only here, once per key, after the page is stored.
        p = c.siteMgr.addPage(mRoot, pageDoer, this, null)
        map[k] = p
        onAdded?.invoke(p)
      }
      return p
    }
  }

  fun getOrAddRes(resDoer: IDoerPage<IMaterial>, onAdded: ((IDoSitePage<*>) -> Unit)? = null): IDoSitePage<*> {
    // Resources are keyed on the context's start material, so one page exists per resource doer.
    return getOrAddPage(c.start, resDoer, onAdded)
  }

  fun <M : IMaterial> getPage(mRoot: M, pageDoer: IDoerPage<M>): IDoSitePage<M>? {
    return map[SingletonKey(mRoot, pageDoer)] as IDoSitePage<M>?
  }

  override fun pageFromRef(ref: String, queryString: String?, endPath: String?, c: DoCtx): IDoSitePage<*>? = super.pageFromRef(ref, queryString, endPath, c)?.also {
    registerPage(it)
  }

  protected fun registerPage(page: IDoSitePage<*>): IDoSitePage<*> {
    // Throws when the pair already has a page, e.g. a reference resolved after getOrAddPage
    // created that page.
    if (map.put(SingletonKey(page.material, page.doer), page) != null) {
      throw ScException("page already registered")
    }
    return page
  }

  override fun pageToRef(page: IDoSitePage<*>, c: DoCtx) = super.pageToRef(page, c)

  class SingletonKey(val m: IMaterial, val doer: IDoerPage<out IMaterial>) {
    override fun equals(other: Any?): Boolean {
      return if (other !is SingletonKey) false
      else m === other.m && doer === other.doer
    }

    // Summing the two hash codes gives equal keys, which hold the same objects, equal hashes.
    override fun hashCode(): Int = m.hashCode() + doer.hashCode()
  }
}
