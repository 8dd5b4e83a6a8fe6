/*
 * Holds one breadcrumb step, a material with its doer and optional id; equality needs the same
 * material and doer objects.
 */
package eu.velvevo.kdo.organizers

import eu.velvevo.kdo.doer.IDoer
import eu.velvevo.kdo.material.IMaterial

open class BreadcrumbEntry(val m: IMaterial, val doer: IDoer, val id: String?) {

  override fun equals(other: Any?): Boolean {
    if( other != null && other is BreadcrumbEntry) {
      return m === other.m && doer === other.doer && id == other.id
    } else
      return false
  }
  /**
   * Only m is hashed, which stays consistent with equals because equal entries share one m object.
   */
  override fun hashCode() = m.hashCode()
}
