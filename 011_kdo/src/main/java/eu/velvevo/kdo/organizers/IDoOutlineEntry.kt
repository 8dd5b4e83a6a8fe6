package eu.velvevo.kdo.organizers

import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

/**
 * An element of a site outline.
 */
interface IDoOutlineEntry<M:IMaterial> {

  /**
   * DoSiteMap compares this by identity, together with the page or doer, when it detects cycles.
   * Entries that repeat an ancestor get no children.
   */
  val material: M

  /**
   * The page if this entry is a sub page
   */
  val page: IDoSitePage<*>?

  val anchor: String?

  val parent: IDoOutlineEntry<*>?

  var props: DoProps?

  /**
   * If this entry is reached due to a cycle, this is the ancestor entry it repeats.
   */
  val cycle: IDoOutlineEntry<M>?

  /**
   * Children if any
   */
  val children: List<IDoOutlineEntry<*>>

}
