/*
 * Builds a tree of outline entries over materials, each entry optionally tied to a site page, and
 * acts as the page controller that turns those pages into string references and back. A start
 * method sets the root. Children of an entry are produced lazily by its children doer the first
 * time they are read, and that doer adds them through the append methods. Each append walks up the
 * ancestors to detect a cycle; when it finds one, it reuses the ancestor's page and stops
 * expanding. pageToRef writes the path from an entry up to the root, and pageFromRef rebuilds the
 * root and re-expands children to walk that path back down.
 */
package eu.velvevo.kdo.organizers

import eu.velvevo.commons.syntax.cdm.CdmParser
import eu.velvevo.commons.syntax.cdm.CdmSaxAdapter
import eu.velvevo.commons.syntax.cdm.CdmSerializer
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.DoerCtx
import eu.velvevo.kdo.doer.IDoer
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.doer.IDoerPageCtrl
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.dosite.forceProps
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

/**
 * Holds the root entry. Every entry reaches this outline's context c because OutlineEntry is an
 * inner class.
 */
open class DoOutline : DoerCtx(), IDoerPageCtrl {
  var root: OutlineEntry<*>? = null
    protected set

  /**
   * The root has no page here, so only the children doer gives it content.
   */
  fun <M : IMaterial> startWithFolder(m: M, childrenDoer: IDoerChildren<M>) {
    root = newEntry(m, null, null, childrenDoer, null, null)
  }

  fun <M : IMaterial> startWithPage(m: M, doerPage: IDoerPage<M>, childrenDoer: IDoerChildren<M>? = null) {
    // Registers the page with the site manager with this outline as its controller, so this
    // outline's pageToRef and pageFromRef handle its references.
    root = newEntry(m, c.siteMgr.addPage(m, doerPage, this), null, childrenDoer, null, null)
  }

  fun <M : IMaterial> startWithPage(m: M, doerPage: IDoerPage<M>) {
    // The page doer also serves as the children doer when it implements IDoerChildren; otherwise
    // the root has no children.
    root = newEntry(m, c.siteMgr.addPage(m, doerPage, this), null, doerPage as? IDoerChildren<M>, null, null)
  }

  /**
   * Get the [IDoOutlineEntry] entry used by the page(comming from this [DoOutline] or not)
   * Return null if this page is not used in this doOutline.
   */
  fun <M : IMaterial> entryFromPage(page: IDoSitePage<M>): IDoOutlineEntry<M>? {
    // The lookup key is entryClass, the same key newEntry stores under, so a subclass overriding
    // entryClass keeps its own entries apart.
    return page.props?.get(entryClass) as IDoOutlineEntry<M>?
  }

  protected fun <M : IMaterial> newEntry(material: M, page: IDoSitePage<*>?, anchor: String?, doerChildren: IDoerChildren<M>?, parent: OutlineEntry<*>?, cycle: OutlineEntry<M>?): OutlineEntry<M> {
    val entry = OutlineEntry(material, page, anchor, doerChildren, parent, null, cycle)
    // Records the entry in the page's props under entryClass, which is how entryFromPage and
    // pageToRef get from a page back to its entry.
    page?.forceProps?.setIfNone(entryClass, entry)
    return entry
  }

  open val entryClass: Class<IDoOutlineEntry<*>>
    get() = IDoOutlineEntry::class.java

  override fun pageToRef(page: IDoSitePage<*>, c: DoCtx): String {
    (page.props?.get(entryClass))?.also { entry ->
      CdmSerializer().also {
        // Format: one array holding the root material's class name, then one object per entry from
        // this page's entry up to the root, e.g. leaf, parent, root for a page two levels down.
        it.startArray("")
        it.property("", root!!.material.javaClass.name)
        var e: OutlineEntry<*>? = entry as OutlineEntry<*>
        while (e != null) {
          it.startObject("")
          it.property("m", e.material.globalId) // material
          e.page?.also { p ->
            it.property("p", p.doer.javaClass.name)
            // pm is written only when the page's material is not the entry's own, so pageFromRef
            // compares against the right material.
            if (p.material !== e.material) {
              it.property("pm", p.material.globalId)
            }
          }
          e.doerChildren?.also { ch ->
            it.property("c", ch.javaClass.name)
          }
          it.endObject()
          e = e.parent
        }
        it.endArray()
        return it.appendable.toString()
      }
    }
    // A page with no entry under entryClass gets an empty reference.
    return ""
  }

  override fun pageFromRef(ref: String, queryString: String?, endPath: String?, c: DoCtx): IDoSitePage<*>? {

    class EntryData(val m: IMaterial, val p: IDoerPage<out IMaterial>?, val pm: IMaterial?, val ch: IDoerChildren<out IMaterial>?)

    // Entries are listed from the referenced entry up to the root.
    val stack = ArrayList<EntryData>()
    // The root material's class name is checked below, so a reference made for another root type
    // is rejected.
    var rootMCls: String? = null
    CdmParser.getPooledParser().also { parser ->
      parser.parse(ref, object : CdmSaxAdapter() {
        var m: IMaterial? = null
        var p: IDoerPage<out IMaterial>? = null
        var pm: IMaterial? = null
        var ch: IDoerChildren<out IMaterial>? = null

        // Called at each object start and at the array end, so one object's fields are pushed once
        // the next object begins. The first call finds m null and adds nothing.
        fun flush() {
          m?.also { stack.add(EntryData(it, p, pm, ch)) }
          m = null
          p = null
          pm = null
          ch = null
        }

        override fun startObject(name: String) {
          flush()
        }

        override fun endArray(name: String) {
          flush()
        }

        override fun property(name: String, value: String) {
          when (name) {
            "" -> rootMCls = value
            "m" -> m = c.resolveMaterialGlobalId(value)
            "p" -> p = c.doer<IDoer>(value) as? IDoerPage<out IMaterial>
            "pm" -> pm = c.resolveMaterialGlobalId(value)
            "c" -> ch = c.doer<IDoer>(value) as? IDoerChildren<out IMaterial>
          }
        }
      })
      CdmParser.freePooledParser(parser)
    }
    // The last element is the root. Rebuilding it through a start method registers a new root page
    // with the site manager.
    stack.lastOrNull()?.also { root ->
      if (root.m.javaClass.name != rootMCls) return null
      if (root.p == null) startWithFolder(root.m, root.ch as IDoerChildren<IMaterial>)
      else startWithPage(root.m, root.p as IDoerPage<IMaterial>, root.ch as IDoerChildren<IMaterial>)
    } ?: return null
    var entry: OutlineEntry<*> = root!!
    // Walks back down. For a stack [leaf, mid, root], i=1 matches mid among root's children, then
    // i=0 matches leaf among mid's children. Reading children runs doChildren again, so the path
    // is found only if the same entries are produced.
    outer@ for(i in stack.size - 2 downTo 0){
      val target = stack[i]
      for(ch in entry.children) {
        if(ch.material === target.m && ch.doerChildren === target.ch) {
          val page = ch.page
          // A child without a page matches on material and children doer alone. Otherwise its
          // page's doer and material (pm if given, else m) must be the very same objects.
          if (page == null || (page.doer === target.p && page.material === (target.pm ?: target.m))) {
            entry = ch
            continue@outer
          }
        }
      }
      // When no child matches, the walk stops and returns the deepest entry reached, whose page
      // may be null for a folder.
      break //pas trouvee
    }
    return entry.page
  }

  interface IDoerChildren<M : IMaterial> : IDoer {
    /**
     * Receives the entry whose children are being built, with its list already in place, so
     * appends made from here land in that list.
     */
    fun doChildren(parent: OutlineEntry<M>, c: DoCtx)
  }

  /**
   * When cycle is set, it is the ancestor this entry repeats, and such an entry never expands
   * children.
   */
  open inner class OutlineEntry<M : IMaterial>(override val material: M,
                                               override val page: IDoSitePage<*>?,
                                               override val anchor: String? = null,
                                               val doerChildren: IDoerChildren<M>?, //Peut etre null pour une page specifique ou pour faire un 'lien'
                                               override val parent: OutlineEntry<*>? = null,
                                               override var props: DoProps? = null,
                                               override val cycle: OutlineEntry<M>?//Est stocke dans la classe
  ) : IDoOutlineEntry<M> {
    private var _children: ArrayList<OutlineEntry<*>>? = null
    override val children: List<OutlineEntry<*>>
      get() = chList
    /**
     * The list is stored before doChildren runs, so appends made from inside doChildren reach this
     * same list instead of recursing back here.
     */
    protected val chList: ArrayList<OutlineEntry<*>>
      get() {
        _children?.also { return it }
        _children = ArrayList()
        // Cycle entries stay empty, which stops a repeated material from expanding forever.
        if (cycle == null) {
          doerChildren?.doChildren(this@OutlineEntry, c)
        }
        return _children!!
      }

    fun <M : IMaterial> appendPage(m: M, doerPage: IDoerPage<M>, childrenDoer: IDoerChildren<M>? = null): OutlineEntry<M> {
      // The new entry's ancestors are searched from this entry upward. On a match the new entry reuses
      // that page instead of adding one, and gets no children doer.
      var parCycle: OutlineEntry<*>? = this
      var cycle: OutlineEntry<M>? = null
      while (parCycle != null) {
        // A cycle is the same material shown by the same page doer, compared by identity, on this
        // entry or any ancestor. E.g. with root A on page doer D and its child B, B.appendPage(A,
        // D) matches the root and reuses the root's page.
        if (parCycle.material === m && parCycle.page?.doer === doerPage) {
          cycle = parCycle as OutlineEntry<M>
          break
        }
        parCycle = parCycle.parent
      }
      val entry = newEntry(m, if (cycle == null) c.siteMgr.addPage(m, doerPage, this@DoOutline) else cycle.page, null,
              if (cycle == null) childrenDoer else null, this, cycle)
      chList.add(entry)
      return entry
    }

    /**
     * Same defaulting as startWithPage: the page doer doubles as the children doer when it
     * implements IDoerChildren.
     */
    fun <M : IMaterial> appendPage(m: M, doerPage: IDoerPage<M>): OutlineEntry<M> = appendPage(m, doerPage, doerPage as? IDoerChildren<M>)

    fun <M : IMaterial> appendFolder(m: M, childrenDoer: IDoerChildren<M>): OutlineEntry<M> {
      var parCycle: OutlineEntry<*>? = this
      var cycle: OutlineEntry<M>? = null
      while (parCycle != null) {
        // Folders match on material and children doer, since they have no page doer.
        if (parCycle.material === m && parCycle.doerChildren === childrenDoer) {
          cycle = parCycle as OutlineEntry<M>
          break
        }
        parCycle = parCycle.parent
      }
      val entry = newEntry(m, null, null, if (cycle == null) childrenDoer else null, this, cycle)
      chList.add(entry)
      return entry
    }

    fun <M : IMaterial> appendEntry(m: M, page: IDoSitePage<*>?, anchor: String? = null, childrenDoer: IDoerChildren<M>? = null): OutlineEntry<M> {
      var cycle: OutlineEntry<M>? = null
      // No cycle check is made without a page, so a page-less entry always keeps its children
      // doer.
      if(page != null) {
        var parCycle: OutlineEntry<*>? = this
        while (parCycle != null) {
          // Here the page object itself must match, together with the material and the children
          // doer.
          if (parCycle.material === m && parCycle.page === page && parCycle.doerChildren === childrenDoer) {
            cycle = parCycle as OutlineEntry<M>
            break
          }
          parCycle = parCycle.parent
        }
      }
      val entry = newEntry(m, page, anchor, if (cycle == null) childrenDoer else null, this, cycle)
      chList.add(entry)
      return entry
    }
  }
}
