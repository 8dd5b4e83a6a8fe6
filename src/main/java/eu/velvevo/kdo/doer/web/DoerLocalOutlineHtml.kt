package eu.velvevo.kdo.doer.web

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.organizers.IDoOutlineEntry

/**
 * A [DoOutlineHtml] which creates a local outline for a given page. Not the full page model outline,
 * only the local page part.
 */
open class DoerLocalOutlineHtml : DoOutlineHtml() {

  init {
    currPgClass = null
  }

  open fun writeLocalOutline(root: IDoOutlineEntry<*>, o: IDoHtml, c: DoCtx) {
    // Passing root's own page as the current page lets writeSubList keep only entries of that
    // page.
    writeOutline(root, root.page, o, c)
  }

  /**
   * A sublist under another page's entry is skipped whole, along with its descendants.
   */
  override fun writeSubList(parent: IDoOutlineEntry<*>, children: List<IDoOutlineEntry<*>>, o: IDoHtml, c: DoCtx) {
    // We write the sublist only if it belongs to the local page.
    if (parent.page === curr) {
      super.writeSubList(parent, children, o, c)
    }
  }

}
