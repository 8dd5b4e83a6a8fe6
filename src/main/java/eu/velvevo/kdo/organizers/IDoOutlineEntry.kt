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

/**
 * Props de l'entrée, créées et affectées à l'entrée si absentes
 */
val IDoOutlineEntry<*>.forceProps : DoProps get() = props?: DoProps().also { props = it }

/** La page la plus proche, en remontent vers la racine du sommaire */
fun IDoOutlineEntry<*>.nearestPage() : IDoSitePage<*>? {
  // The walk starts with this itself, so an entry that has its own page returns that page.
  var entry: IDoOutlineEntry<*>? = this
  while(entry != null) {
    entry.page?.also{ return it }
    entry = entry.parent
  }
  return null
}

/**
 * Appelle cb de la racine jusqu'à this, avec la profondeur (1 pour la racine) et le nombre d'entrées de la lignée
 */
fun IDoOutlineEntry<*>.ofRootToThis(cb: (IDoOutlineEntry<*>, idx: Int, total: Int) -> Unit) {
  var total = 0
  fun IDoOutlineEntry<*>.recurse() : Int{
    // Counted before recursing so every cb sees the full lineage length. Called on b in root→a→b,
    // cb gets (root,1,3), (a,2,3), (b,3,3).
    total++
    val idx = (parent?.recurse() ?: 0) + 1
    cb(this, idx, total)
    return idx
  }
  recurse()
}

/**
 * Descendant lors un parcourt "en profondeur d'abord"
 */
fun IDoOutlineEntry<*>.ofTree(skipChildren: ((IDoOutlineEntry<*>) -> Boolean)?=null, exit: ((IDoOutlineEntry<*>)->Unit)?=null, enter: (IDoOutlineEntry<*>) -> Unit) {
  children.forEach { child ->
    enter(child)
    // exit is still called for a child whose children are skipped. this itself is never passed to
    // enter.
    if(skipChildren?.invoke(child) != true) child.ofTree(skipChildren, exit, enter)
    exit?.invoke(child)
  }
}

/**
 * Comme [ofTree] mais inclu l'entrée this dans la descente (toujours active)
 */
fun IDoOutlineEntry<*>.ofSelfTree(skipChildren: ((IDoOutlineEntry<*>) -> Boolean)?=null, exit: ((IDoOutlineEntry<*>)->Unit)?=null, enter: (IDoOutlineEntry<*>) -> Unit) {
  enter(this)
  if(skipChildren?.invoke(this) != true) ofTree(skipChildren, exit, enter)
  exit?.invoke(this)
}

/**
 * Comme [ofTree] mais enter retourne une non null valeur de type [T], qui interfromp
 * la descente dans l'arbre des enfants, return cette valeur. Tant que la decente n'a pas été interrompue
 * par une [T], null est retourné.
 */
fun <T> IDoOutlineEntry<*>.inTree(skipChildren: ((IDoOutlineEntry<*>) -> Boolean)?=null, exit: ((IDoOutlineEntry<*>)->T?)?=null, enter: (IDoOutlineEntry<*>) -> T?) : T? {
  children.forEach { child ->
    var rc:T? = enter(child)
    // Any non-null value from enter, a nested call or exit ends the whole walk, skipping the
    // remaining siblings and pending exits.
    if(rc != null) return rc
    if(skipChildren?.invoke(child) != true) {
      rc =  child.inTree(skipChildren, exit, enter)
      if(rc != null) return rc
    }
    rc = exit?.invoke(child)
    if(rc != null) return rc
  }
  return null
}

/**
 * Comme [inTree] mais inclu l'entrée this dans la descente (toujours active)
 */
fun <T> IDoOutlineEntry<*>.inSelfTree(skipChildren: ((IDoOutlineEntry<*>) -> Boolean)?=null, exit: ((IDoOutlineEntry<*>)->T?)?=null, enter: (IDoOutlineEntry<*>) -> T?): T? {
  var rc = enter(this)
  if(rc != null) return rc
  if(skipChildren?.invoke(this) != true) {
    rc = inTree(skipChildren, exit, enter)
    if(rc != null) return rc
  }
  return exit?.invoke(this)
}

fun IDoOutlineEntry<*>.firstChildEntry(filter : ((IDoOutlineEntry<*>)->Boolean)?=null) : IDoOutlineEntry<*>? {
  children.forEach {
    // A null filter accepts every entry; only an explicit false rejects one.
    if(filter?.invoke(it) != false ) {
      return@firstChildEntry it
    }
  }
  return null
}

fun IDoOutlineEntry<*>.firstDescEntry(filter : ((IDoOutlineEntry<*>)->Boolean)?=null) : IDoOutlineEntry<*>? {
  children.forEach { ch ->
    if(filter?.invoke(ch) != false ) {
      return@firstDescEntry ch
    }
    // Pre-order: a child is tested before its own descendants.
    ch.firstDescEntry(filter)?.also { return@firstDescEntry it }
  }
  return null
}

fun IDoOutlineEntry<*>.lastDescEntry(filter : ((IDoOutlineEntry<*>)->Boolean)?=null) : IDoOutlineEntry<*>? {
  for(idx in children.size-1 downTo 0) { children[idx].also { ch->
    ch.lastDescEntry(filter)?.also { return@lastDescEntry it }
    if(filter?.invoke(ch) != false ) {
      return@lastDescEntry ch
    }
  }}
  return null
}

fun IDoOutlineEntry<*>.lastChildEntry(filter : ((IDoOutlineEntry<*>)->Boolean)?=null) : IDoOutlineEntry<*>? {
  for(idx in this.children.size-1 downTo 0) { this.children[idx].also{
    if(filter?.invoke(it) != false ) {
      return@lastChildEntry it
    }
  }}
  return null
}

fun IDoOutlineEntry<*>.nextSiblingEntry(filter : ((IDoOutlineEntry<*>)->Boolean)?=null) : IDoOutlineEntry<*>? {
  this.parent?.also { parent ->
    parent.children.forEachIndexed { idx, entry -> if(entry === this) {
      for(idx in (idx + 1) until parent.children.size) { parent.children[idx].also{
        if(filter?.invoke(it) != false ) {
          return@nextSiblingEntry it
        }
      }}
    }}
  }
  return null
}

fun IDoOutlineEntry<*>.previousSiblingEntry(filter : ((IDoOutlineEntry<*>)->Boolean)?=null) : IDoOutlineEntry<*>? {
  this.parent?.also { parent ->
    parent.children.forEachIndexed { idx, entry -> if(entry === this) {
      for(idx in (idx - 1) downTo 0) { parent.children[idx].also{
        if(filter?.invoke(it) != false ) {
          return@previousSiblingEntry it
        }
      }}
    }}
  }
  return null
}

fun IDoOutlineEntry<*>.nextEntry(filter : ((IDoOutlineEntry<*>)->Boolean)?=null) : IDoOutlineEntry<*>? {
  // Descendants come first, then following siblings with their subtrees, then the following
  // siblings of each ancestor. Ancestors themselves are never returned.
  this.firstDescEntry(filter)?.also { return it }
  this.parent?.also { parent ->
    parent.children.indexOfFirst { it === this }.also { idx1 ->
      if(idx1>=0) for(idx in (idx1+1) until parent.children.size) { parent.children[idx].also {
        if (filter?.invoke(it) != false) {
          return it
        }
        it.firstDescEntry(filter)?.also { return it }
      }}
    }
  }
  var p = this.parent
  while(p != null) {
    p.parent?.also { parent ->
      parent.children.indexOfFirst { it === p }.also { idx1 ->
        if(idx1>=0) for(idx in (idx1+1) until parent.children.size) { parent.children[idx].also {
          if (filter?.invoke(it) != false) {
            return it
          }
          it.firstDescEntry(filter)?.also { return it }
        }}
      }
    }
    p = p.parent
  }
  return null
}

fun IDoOutlineEntry<*>.previousEntry(filter : ((IDoOutlineEntry<*>)->Boolean)?=null) : IDoOutlineEntry<*>? {
  this.parent?.also { parent ->
    parent.children.indexOfLast { it === this }.also { idx1 ->
      if(idx1>=0) for(idx in (idx1-1) downTo 0) { parent.children[idx].also{
        // A previous sibling's subtree is tested before the sibling, and the parent only after all
        // previous siblings.
        it.lastDescEntry(filter)?.also { return it }
        if(filter?.invoke(it) != false ) {
          return it
        }
      }}
    }
    parent.also {
      if (filter?.invoke(it) != false) {
        return it
      }
      var prev = previousSiblingEntry(filter)
      while(prev != null) {
        prev.lastDescEntry(filter)?.also { return it }
        if (filter!!.invoke(prev)) {
          return prev
        }
        prev = prev.parent
      }
    }
  }
  return null
}
