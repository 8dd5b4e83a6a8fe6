package eu.velvevo.kdo.organizers

import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.material.IMaterial
import kotlin.collections.AbstractList

open class Breadcrumb constructor(from : List<BreadcrumbEntry>?, public override val size: Int, last: BreadcrumbEntry ) : AbstractList<BreadcrumbEntry>() {

  /**
   * The last slot takes last and earlier slots are copied from from. So from needs at least size-1
   * entries and may be null only when size is 1. Example: a sibling on size 3 keeps entries 0 and
   * 1 and replaces entry 2.
   */
  val stack = Array(size) { i -> if (i == size-1) last else from!![i] }

  override fun get(index : Int) = stack[index]

  // nouveau breadcrumb avec ajout d'un child
  fun newWithChild(m: IMaterial, pageDoer : IDoerPage<*>, id: String?)
    = Breadcrumb(this, size + 1, BreadcrumbEntry(m, pageDoer, id))

  // nouveau breadcrumb avec ajout d'un sibling
  fun newWithSibling(m: IMaterial, pageDoer : IDoerPage<*>, id: String?)
    = Breadcrumb(this, size, BreadcrumbEntry(m, pageDoer,id))

  // renvoie un sous breadcrumb de profondeur depth
  fun subBreadcrumb(depth: Int) = Breadcrumb(this,depth, stack[depth -1])

  companion object {
    // Single entry with no source to copy from.
    fun root(root: BreadcrumbEntry) = Breadcrumb(null, 1, root)
  }

}
