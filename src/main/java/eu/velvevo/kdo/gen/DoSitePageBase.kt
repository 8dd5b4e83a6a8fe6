package eu.velvevo.kdo.gen

import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.doer.IDoerPageCtrl
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

abstract class DoSitePageBase(
  override val siteMgr: DoSiteMgrBase,
  override val material: IMaterial,
  override val doer: IDoerPage<IMaterial>,
  override val ctrl: IDoerPageCtrl?,
  override var props: DoProps?
) : IDoSitePage<IMaterial> {

  override fun baseUri(): String {
    return super.baseUri()
  }

  /**
   * Assigned by the site manager in addPage before the page is returned; reading it earlier
   * throws.
   */
  override lateinit var destUri: String

  /**
   * @see Object.equals
   */
  override fun equals(other: Any?): Boolean {
    // Pages of either site manager are equal with the same doer and material instances and an equal ctrl.
    if (other is DoSitePageBase) return doer === other.doer && material === other.material && ctrl == other.ctrl
    return false
  }
  /**
   * @see Object.hashCode
   */
  override fun hashCode(): Int {
    // Uses the same three fields as equals; a null ctrl adds 0.
    return doer.hashCode() + material.hashCode() + (ctrl?.hashCode() ?: 0)
  }
}
