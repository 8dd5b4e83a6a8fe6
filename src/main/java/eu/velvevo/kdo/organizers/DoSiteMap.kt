package eu.velvevo.kdo.organizers

import eu.velvevo.kdo.doer.DoerCtx
import eu.velvevo.kdo.doer.IDoer
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.dosite.forceProps
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

/**
 * Memo of the successive material/doer calls, from one page to another.
 */
open class DoSiteMap : DoerCtx() {

  /**
   * Root entry, always the folder of the base material
   */
  lateinit var root: SiteMapEntry

  /**
   * Current parent node, where next entries are to be appended
   */
  var currentEntry: SiteMapEntry? = null
    protected set

  /**
   * Start the construction from the folder of base material
   */
  fun startWithFolder(m: IMaterial) {
    // Must run before any append. Otherwise root stays uninitialized and appended entries get no
    // parent.
    root = newEntry(m, null, null, null, null)
    currentEntry = root
  }

  /**
   * Append a new page child entry to the current parent entry
   * @param m the material
   * @param doer the page doer
   * @param buildChildren call back to do for constructing the current entry children
   */
  fun <M : IMaterial> appendPage(m: M, doer: IDoerPage<M>, buildChildren: ((DoSiteMap) -> Unit)? = null): SiteMapEntry {
    // Look for cycles
    // Are we in a content page AND the same material/doer as one of the ancestor ?
    var cycle: SiteMapEntry? = null
    var anc = currentEntry
    while (anc != null) {
      // Identity (===) comparison: a cycle needs the very same material and doer instances in one
      // ancestor, not merely equal ones.
      if (anc.material === m) {
        if (anc.page?.doer === doer) {
          cycle = anc
          break
        }
      }
      anc = anc.parent
    }
    // Create the SiteMapEntry
    val page = c.singletonPage(m, doer)
    val entry = newEntry(m, page, null, currentEntry, cycle)
    // Build it children
    if (cycle == null) this.buildChildren(buildChildren, entry)
    return entry
  }


  /**
   * Append a new folder entry ref to the current parent entry
   */
  fun <M : IMaterial> appendFolder(m: M, doer: IDoer, buildChildren: ((DoSiteMap) -> Unit)? = null): SiteMapEntry {
    // Look for cycles
    // Are we in a folder with same page and same material ancestor ?
    var cycle: SiteMapEntry? = null
    var anc = currentEntry
    while (anc != null) {
      if (anc.material === m && anc.page == null) {
        cycle = anc
        break
      }
      anc = anc.parent
    }
    // Create the SiteMapEntry
    val entry = newEntry(m, null, null, currentEntry, cycle)
    // Build it children
    if (cycle == null) this.buildChildren(buildChildren, entry)
    return entry
  }

  /**
   * Append a new  entry to the current parent entry
   * @param m the material
   */
  fun appendEntry(m: IMaterial, page: IDoSitePage<*>, anchor: String? = null, buildChildren: ((DoSiteMap) -> Unit)? = null): SiteMapEntry {
    // Look for cycles
    // Are we in a folder with same page and same material ancestor ?
    var cycle: SiteMapEntry? = null
    var anc = currentEntry
    while (anc != null) {
      if (anc.material === m && anc.page === page) {
        cycle = anc
        break
      }
      anc = anc.parent
    }
    // Create the SiteMapEntry
    val entry = newEntry(m, page, anchor, currentEntry, cycle)
    // Build it children
    if (cycle == null) this.buildChildren(buildChildren, entry)
    return entry
  }

  /**
   * Change the currentEntry for filling its children, restore it after
   */
  protected fun buildChildren(children: ((DoSiteMap) -> Unit)?, entry: SiteMapEntry) {
    if (children != null) {
      val old = currentEntry
      // Calls made inside the callback append under entry. Restoring old afterwards sends later
      // siblings back to the previous parent.
      currentEntry = entry
      children(this)
      currentEntry = old
    }
  }

  /**
   * Entries without a parent, such as the root or calls made while currentEntry is null, are
   * returned but attached to no children list.
   */
  protected fun newEntry(material: IMaterial, page: IDoSitePage<*>?, anchor: String?, parent: SiteMapEntry?, cycle: IDoOutlineEntry<IMaterial>?): SiteMapEntry {
    val entry = SiteMapEntry(material, page, anchor, parent, cycle)
    (parent?.children as ArrayList<SiteMapEntry>?)?.add(entry)
    // Folder entries have no page, so only page entries are recorded in the page props.
    if (page != null) {
      page.forceProps.setIfNone(SiteMapEntry::class.java, entry)
    }
    return entry
  }

  open class SiteMapEntry(override val material: IMaterial, override val page: IDoSitePage<*>?, override val anchor: String?, override val parent: SiteMapEntry?, override val cycle: IDoOutlineEntry<IMaterial>?) : IDoOutlineEntry<IMaterial> {
    override var props: DoProps? = null
    override val children: List<SiteMapEntry> = ArrayList()
  }
}
