package eu.velvevo.kdo.organizers

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.doer.IDoerPageCtrl
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial

/**
 * This [IDoerPageCtrl] keeps a unique page for each specific [IDoerPage] constructed with a specific [IMaterial].
 * Pages are looked up by identity of the doer and of the material.
 */
open class DoSingletons : IDoerPageCtrl {

  protected val map = HashMap<SingletonKey, IDoSitePage<*>>()

  /**
   * Return a unique [IDoSitePage] for this (doer,material).
   * If no such page already exists, will call [DoSiteMgr.addPage] and keep its result in a map for further page demand.
   * @param onAdded action called if a new page was added here; not called if page already existed for this doer/material.
   */
  fun <M : IMaterial> getOrAddPage(contentRoot: M, pageDoer: IDoerPage<M>, c: DoCtx, onAdded: ((IDoSitePage<M>) -> Unit)? = null): IDoSitePage<M> {
    // The key compares material and doer by identity, so two equal but distinct material instances
    // each get their own page.
    val k = SingletonKey(contentRoot, pageDoer)
    map[k]?.let {
      // The stored page was added for this same doer, typed on M, which is what this unchecked
      // cast relies on.
      return it as IDoSitePage<M>
    }
    // The page is stored before onAdded runs, so a lookup for the same pair from inside onAdded
    // returns it instead of adding a second page.
    with(c.siteMgr.addPage(contentRoot, pageDoer, this, null)) {
      map[k] = this
      onAdded?.invoke(this)
      return this
    }
  }

  /**
   * Get or create a unique page for the resource [resDoer].
   * Implemented by [getOrAddPage] with start as contentRoot.
   */
  fun getOrAddRes(resDoer: IDoerPage<IMaterial>, c: DoCtx, onAdded: ((IDoSitePage<*>) -> Unit)? = null): IDoSitePage<*> {
    // Resources are keyed on c.start, so each resDoer gets one page per start material.
    return getOrAddPage(c.start, resDoer, c, onAdded)
  }

  /**
   * Test if a [IDoSitePage] already exists for this doer/material.
   */
  fun <M : IMaterial> getPage(contentRoot: M, pageDoer: IDoerPage<M>): IDoSitePage<M>? {
    return map[SingletonKey(contentRoot, pageDoer)] as IDoSitePage<M>?
  }

  override fun pageToRef(page: IDoSitePage<*>, c: DoCtx): String {
    return super.pageToRef(page, c)
  }

  override fun pageFromRef(ref: String, queryString: String?, endPath: String?, c: DoCtx): IDoSitePage<*>? {
    return super.pageFromRef(ref, queryString, endPath, c)
  }


  class SingletonKey(val m: IMaterial, val doer: IDoerPage<out IMaterial>) {
    override fun equals(other: Any?): Boolean {
      if(other !is SingletonKey) return false
      return m === other.m && doer === other.doer
    }

    /**
     * Identical objects always share a hashCode, so this sum stays consistent with the
     * identity-based equals.
     */
    override fun hashCode(): Int {
      return m.hashCode() + doer.hashCode()
    }
  }
}
