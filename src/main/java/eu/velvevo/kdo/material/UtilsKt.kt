package eu.velvevo.kdo.material

import eu.velvevo.kdo.doer.DoCtx
import java.util.LinkedList

////////////////////////////////////////////////////////////
/// Iter ASC ///////////////////////////////////////////////

/**
 * Iterate over parents chain. From first to last ancestor. (without self)
 * @param <T> Type de la réponse retournée par le callback.
 * @param cb Fonction de callback à appeler pour chaque ancêtre. Elle peut retourner une réponse de n'importe quel type.
 * @return La première réponse non null retournée par le callback, ou <code>null</code> s'il n'y a pas de réponse.
 */
fun <T> IMaterial.inAncestors(cb: (IMaterial) -> T?): T? {
  // Walks upward from the direct parent. A root, with no parent, returns null without calling cb.
  var p = parent
  while (p != null) {
    // The first non-null answer ends the walk; farther ancestors are not visited.
    cb(p)?.also { return it }
    p = p.parent
  }
  return null
}

/**
 * Iterate over parents chain. From first to last ancestor. (with self)
 * @param <T> Type de la réponse retournée par le callback.
 * @param cb Fonction de callback à appeler pour chaque ancêtre. Elle peut retourner une réponse de n'importe quel type.
 * @return La première réponse non null retournée par le callback, ou <code>null</code> s'il n'y a pas de réponse.
 */
fun <T> IMaterial.inSelfAncestors(cb: (IMaterial) -> T?): T? = cb(this) ?: this.inAncestors(cb)

/**
 * Iterate over parents chain. From first to last ancestor. (without self)
 */
fun IMaterial.ofAncestors(cb: (IMaterial) -> Unit): Unit { this.inAncestors<Unit> { cb(it); null } }

/**
 * Iterate over parents chain. From first to last ancestor. (with self)
 */
fun IMaterial.ofSelfAncestors(cb: (IMaterial) -> Unit): Unit { this.inSelfAncestors<Unit> { cb(it); null } }

/**
 * Iterate over preceding siblings, from the nearest to the farthest.
 * @param <T> Type de la réponse retournée par le callback.
 * @param cb Fonction de callback à appeler pour chaque frère précédent.
 * Elle peut retourner une réponse de n'importe quel type.
 * @return La première réponse non null retournée par le callback, ou <code>null</code> s'il n'y a pas de réponse.
 */
fun <T> IMaterial.inPrevSiblings(cb: (IMaterial) -> T?): T? {
  // Holds the siblings that come before this one, in parent order.
  val children = mutableListOf<IMaterial>()
  // Returning true stops inChildren once this node is reached, matched by identity (===). If it is
  // never found, every child is collected. Without a parent the list stays empty.
  this.parent?.inChildren { if (it === this) true else { children.add(it) ; null } }
  // Walked backwards so the nearest preceding sibling comes first.
  for (i in children.size - 1 downTo 0)
    cb(children[i])?.also{return it}
  return null
}

/**
 * Iterate over preceding siblings, from the nearest to the farthest.
 */
fun IMaterial.ofPrevSiblings(cb: (IMaterial) -> Unit): Unit { this.inPrevSiblings<Unit> { cb(it); null } }

/**
 * Iterate over next siblings
 */
fun <T> IMaterial.inNextSiblings(cb: (IMaterial) -> T?): T? {
  // Set once this node is passed; only the children after it reach cb.
  var found = false
  // Returns null when there is no parent, or when no later sibling gives a non-null answer.
  return parent?.inChildren { if (found) cb(it) else { if (it === this) found = true ; null} }
}


/**
 * Iterate over children in reverse direction
 */
fun <T> IMaterial.inReverseChildren(cb: (IMaterial) -> T?): T? {
  // Children are copied into a list so they can be visited from last to first.
  val children = mutableListOf<IMaterial>().also { this.ofChildren { c -> it.add(c) } }
  var i = children.size - 1
  while (i >= 0) { cb(children[i--])?.also { return it } }
  return null
}


////////////////////////////////////////////////////////////
/// Tree ///////////////////////////////////////////////////

/**
 * Iterate over all descendants
 * @param <T> Type de la réponse retournée par le callback.
 * @param skipChildren Fonction optionnelle indiquant les éléments dont il faut ignorer la descendance.
 * @param cb Fonction de callback à appeler pour chaque élément. Elle peut retourner une réponse de n'importe quel type.
 * @return La première réponse non null retournée par le callback, ou <code>null</code> s'il n'y a pas de réponse.
 */
fun <T> IMaterial.inTree(skipChildren: ((IMaterial)->Boolean)?=null, cb: (IMaterial)->T?): T? =
  inChildren { ch ->
    cb(ch) ?: if(skipChildren?.invoke(ch) == true) null else ch.inTree(skipChildren, cb)
  }

/**
 * Iterate over all descendants
 * @param <T> Type de la réponse retournée par le callback.
 * @param skipChildren Fonction optionnelle indiquant les éléments dont il faut ignorer la descendance.
 * @param cb Fonction de callback à appeler pour chaque élément. Elle peut retourner une réponse de n'importe quel type.
 * @return La première réponse non null retournée par le callback, ou <code>null</code> s'il n'y a pas de réponse.
 */
fun <T> IMaterial.inSelfTree(skipChildren: ((IMaterial)->Boolean)?=null, cb: (IMaterial)->T?): T? =
  cb(this) ?: if(skipChildren?.invoke(this) == true) null else this.inTree(skipChildren, cb)

/**
 * Iterate over all descendants
 * @param skipChildren Fonction optionnelle indiquant les éléments dont il faut ignorer la descendance.
 * @param enter Fonction de callback à appeler pour chaque élément lorsqu'on est rentré dedans. S'il y a pas skipChildren true, on continue dans les enfants.
 * @param [exit=null] Optional callback to call for each element when exiting it.
 */
fun IMaterial.ofTree(
  skipChildren: ((IMaterial)->Boolean)?=null,
  exit: ((IMaterial)->Unit)? = null,
  enter: (IMaterial)->Unit
): Unit {
  // Depth-first pre-order. enter runs before the node's descendants, and exit after them.
  this.ofChildren {
    enter(it)
    // skipChildren only prunes the descendants. exit is still called for a skipped node.
    if (skipChildren?.invoke(it) != true) it.ofTree(skipChildren, exit, enter)
    exit?.invoke(it)
  }
}

/**
 * Iterate over all descendants
 * @param skipChildren Fonction optionnelle indiquant les éléments dont il faut ignorer la descendance.
 * @param enter Fonction de callback à appeler pour chaque élément lorsqu'on est rentré dedans. S'il y a pas skipChildren true, on continue dans les enfants.
 * @param [exit=null] Optional callback to call for each element when exiting it.
 */
fun IMaterial.ofSelfTree(
  skipChildren: ((IMaterial)->Boolean)?=null,
  exit: ((IMaterial)->Unit)? = null,
  enter: (IMaterial)->Unit
): Unit {
  enter(this)
  if (skipChildren?.invoke(this) != true) this.ofTree(skipChildren, exit, enter)
  exit?.invoke(this)
}

/**
 * Iterate over all children, and iterate over their children (but children of skipChildren elements)
 * @param <T> Type de la réponse retournée par le callback.
 * @param skipChildren Fonction optionnelle indiquant les éléments dont il faut ignorer la descendance.
 * @param cb Fonction de callback à appeler pour chaque élément. Elle peut retourner une réponse de n'importe quel type.
 * @return La première réponse non null retournée par le callback, ou <code>null</code> s'il n'y a pas de réponse.
 */
fun <T> IMaterial.inSiblingTree(skipChildren: ((IMaterial) -> Boolean)? = null, cb: (IMaterial) -> T?): T? {
  // Breadth-first: all children of this node, then the grandchildren, level by level. The start
  // node itself is never passed to cb.
  val tobeVisited = LinkedList<IMaterial>().apply { add(this@inSiblingTree) }
  while (!tobeVisited.isEmpty()) {
    val ch = tobeVisited.removeFirst()
    ch.inChildren {
      // A child is queued for its own children only when cb returned null and skipChildren does
      // not reject it.
      cb(it) ?: run { if (skipChildren?.invoke(it) != true) tobeVisited.add(it); null }
    }?.also { return it }
  }
  return null
}

/**
 * Iterate over all children, and iterate over their children
 * @param skipChildren Optional trimming function.
 * @param cb the callback to call for each element. Children of skipped elements are not visited.
 */
fun IMaterial.ofSiblingTree(skipChildren: ((IMaterial) -> Boolean)? = null, cb: (IMaterial) -> Unit): Unit {
  this.inSiblingTree<Unit>(skipChildren) { cb(it) ; null }
}


////////////////////////////////////////////////////////////
/// Graph //////////////////////////////////////////////////


/**
 * Iterate through the material children and the refs, in a recursive way.
 * @param c the context.
 * @param cb the callback called with each visited node.
 * @param skipChildren an optional function to trim children if return true.
 * @param skipRef an optional function to trim references if return true. First param is the ref holder, second is the target of the ref.
 */
fun IMaterial.ofGraph(
  c: DoCtx,
  skipChildren: ((IMaterial) -> Boolean)? = null,
  skipRef: ((IMaterial, IMaterial) -> Boolean)? = null,
  cb: (IMaterial) -> Unit
): Unit {
  // Breadth-first over children and reference targets. The start node is marked visited, so a
  // reference back to it is not reported.
  val tobeVisited = LinkedList<IMaterial>().apply { add(this@ofGraph) }
  val visited = hashSetOf(this@ofGraph)
  while (!tobeVisited.isEmpty()) {
    val ch = tobeVisited.removeFirst()
    ch.ofChildren { m ->
      cb(m)
      // The child is queued before its references are handled, so its children come before those
      // of the targets it refers to.
      if (skipChildren?.invoke(m) != true) tobeVisited.add(m)
      // Only IMaterialXmlId children are recorded. A later reference to another kind of child
      // reaches cb again and queues it again.
      if (m is IMaterialXmlId) visited.add(m)
      when (m) {
        is IMaterialRefUri<*> -> m.target(c)?.also{ if (visited.add(it) && skipRef?.invoke(m, it) != true) { cb(it); if (skipChildren?.invoke(it) != true) tobeVisited.add(it) }}
        is IBinary -> m.meta(c)?.also{ if (visited.add(it) && skipRef?.invoke(m, it) != true) { cb(it); if (skipChildren?.invoke(it) != true) tobeVisited.add(it) }}
        is IMaterialRefUris<*> -> for (u in m.targets(c)) if (visited.add(u) && skipRef?.invoke(m, u) != true) { cb(u); if (skipChildren?.invoke(u) != true) tobeVisited.add(u) }
      }
    }
  }
}

/**
 * Iterate through the material children and the refs, in a recursive way.
 * @param c the context.
 * @param cb the callback called with each visited node.
 * @param skipChildren an optional function to trim children if return true.
 * @param skipRef an optional function to trim references if return true. First param is the ref holder, second is the target of the ref.
 */
fun IMaterial.ofSelfGraph(
  c: DoCtx,
  skipChildren: ((IMaterial) -> Boolean)? = null,
  skipRef: ((IMaterial, IMaterial) -> Boolean)? = null,
  cb: (IMaterial) -> Unit
): Unit { cb(this); this.ofGraph(c, skipChildren, skipRef, cb) }

/**
 * Iterate through the material children and the refs, in a recursive way.<br>
 * The callback can return any value: a non-null value stops the iteration, and is returned by this function.<br>
 * This method is useful to search a specific descendant, or to compute any reduction in function of the structure.
 * @param c the context.
 * @param cb the callback called with each visited node.
 * @param skipChildren an optional function to trim children if return true.
 * @param skipRef an optional function to trim references if return true. First param is the ref holder, second is the target of the ref.
 * @return the first value returned by the callback
 */
fun <T> IMaterial.inGraph(
  c: DoCtx,
  skipChildren: ((IMaterial) -> Boolean)? = null,
  skipRef: ((IMaterial, IMaterial) -> Boolean)? = null,
  cb: (IMaterial) -> T?
): T? {
  val tobeVisited = LinkedList<IMaterial>().apply { add(this@inGraph) }
  val visited = hashSetOf(this@inGraph)
  while (!tobeVisited.isEmpty()) {
    val ch = tobeVisited.removeFirst()
    ch.inChildren { m ->
      cb(m)?.also{return@inChildren it}
      if (skipChildren?.invoke(m) != true) tobeVisited.add(m)
      // Recorded before its references are followed, so a node referring to itself is not reported
      // twice.
      if (m is IMaterialXmlId) visited.add(m)
      when (m) {
        is IMaterialRefUri<*> -> m.target(c)?.also{ if (visited.add(it) && skipRef?.invoke(m, it) != true) { cb(it)?.also{return@inChildren it}; if (skipChildren?.invoke(it) != true) tobeVisited.add(it) }}
        is IBinary -> m.meta(c)?.also{ if (visited.add(it) && skipRef?.invoke(m, it) != true) { cb(it)?.also{return@inChildren it}; if (skipChildren?.invoke(it) != true) tobeVisited.add(it) }}
        is IMaterialRefUris<*> -> for (u in m.targets(c)) if (visited.add(u) && skipRef?.invoke(m, u) != true) { cb(u)?.also{return@inChildren it}; if (skipChildren?.invoke(u) != true) tobeVisited.add(u) }
      }
      // null keeps inChildren moving to the next child.
      null
    }?.also{return it}
  }
  return null
}

/**
 * Iterate through the material children and the refs, in a recursive way.<br>
 * The callback can return any value: a non-null value stops the iteration, and is returned by this function.<br>
 * This method is useful to search a specific descendant, or to compute any reduction in function of the structure.
 * @param c the context.
 * @param cb the callback called with each visited node.
 * @param skipChildren an optional function to trim children if return true.
 * @param skipRef an optional function to trim references if return true. First param is the ref holder, second is the target of the ref.
 * @return the first value returned by the callback
 */
fun <T> IMaterial.inSelfGraph(
  c: DoCtx,
  skipChildren: ((IMaterial) -> Boolean)? = null,
  skipRef: ((IMaterial, IMaterial) -> Boolean)? = null,
  cb: (IMaterial) -> T?
): T? {
  cb(this)?.also{return it}
  return this.inGraph(c, skipChildren, skipRef, cb)
}

/**
 * The final IterNext is dropped. A stop only ends the walk.
 */
fun IMaterial.iterSelfTree(cb: (IMaterial) -> IterNext): Unit { iterSelfTreeIter(cb, this) }
fun IMaterial.iterEETree(enter: (IMaterial) -> IterNext, exit: (IMaterial, IterNext) -> IterNext): IterNext = iterEETreeIter(enter, exit, this)
/**
 * refVisited defaults to a new set for each call. Passing a shared set keeps targets that are
 * already known from being entered again across calls.
 */
fun IMaterial.iterEEGraph(enter: (IMaterial) -> IterNext, exit: (IMaterial, IterNext) -> IterNext, c: DoCtx, skipRef: ((IMaterial, IMaterial) -> Boolean)? = null, refVisited: MutableSet<IMaterial> = hashSetOf()): IterNext = iterEEGraphIter(enter, c, refVisited, skipRef, exit, this)

/**
 * enter-only walk. skipChildren prunes the node's children but reports next, so its siblings are
 * still visited.
 */
private fun iterSelfTreeIter(cb: (IMaterial) -> IterNext, m: IMaterial): IterNext {
  return when(cb(m)) {
    IterNext.stop -> IterNext.stop
    IterNext.next -> m.inChildren { if (iterSelfTreeIter(cb, it) == IterNext.stop) IterNext.stop else null } ?: IterNext.next
    IterNext.skipChildren -> IterNext.next
  }
}

/**
 * exit is called for every entered node, even after stop or skipChildren. Its return value, not
 * enter's, is passed to the parent.
 */
private fun iterEETreeIter(enter: (IMaterial) -> IterNext, exit: (IMaterial, IterNext) -> IterNext, m: IMaterial): IterNext {
  var r = enter(m)
  if (r == IterNext.next) {
    // r becomes stop when a child's exit returned stop; otherwise it stays next.
    r = m.inChildren { if (iterEETreeIter(enter, exit, it)== IterNext.stop) IterNext.stop else null} ?: r
  }
  return exit(m, r)
}

private fun iterEEGraphIter(
  enter: (IMaterial) -> IterNext,
  c: DoCtx,
  refVisited: MutableSet<IMaterial>,
  skipRef: ((IMaterial, IMaterial) -> Boolean)?,
  exit: (IMaterial, IterNext) -> IterNext,
  m: IMaterial
): IterNext {
  // Follow the references first: a stop from a referenced target stops this node too.
  var r = enter(m).let { r ->
    if (r == IterNext.stop) IterNext.stop
    else when(m) {
      is IMaterialRefUri<*> -> m.target(c)?.also { if (refVisited.add(it) && skipRef?.invoke(m, it) != true) { if (iterEEGraphIter(enter, c, refVisited, skipRef, exit, it) == IterNext.stop) return@let IterNext.stop } }
      is IBinary -> m.meta(c)?.also{ if (refVisited.add(it) && skipRef?.invoke(m, it) != true) {if (iterEEGraphIter(enter, c, refVisited, skipRef, exit, it) == IterNext.stop) return@let IterNext.stop } }
      is IMaterialRefUris<*> -> for (u in m.targets(c)) if (refVisited.add(u) && skipRef?.invoke(m, u) != true) { if (iterEEGraphIter(enter, c, refVisited, skipRef, exit, u) == IterNext.stop) return@let IterNext.stop }
      else -> null
    }
    // The enter result is kept whether or not references were followed, so a skipChildren from
    // enter still follows references but not children. A stop from a target replaces it.
    r
  }
  // Only next descends into children. stop, from enter or from a reference target, skips them, and
  // so does skipChildren.
  if (r == IterNext.next) {
    r = m.inChildren { if (iterEEGraphIter(enter, c, refVisited, skipRef, exit, it) == IterNext.stop) IterNext.stop else null } ?: r
  }
  // exit may rewrite the result. For example, turning stop into next lets the parent continue with
  // the next siblings.
  return exit(m, r)
}
