package eu.velvevo.kdo.material

import eu.velvevo.kdo.doer.DoCtx
import java.util.LinkedList

/*
 **********************************
 *   IMaterial recherche, itération avec l'héritage
 **********************************
 */

/**
 * Recherche du parent propriétaire d'une propriété donnée du material.
 *
 * @return La première valeur non nulle retournée par le callback de test.
 */
public fun <T : Any> IMaterial.inAncestors(cb: (IMaterial) -> T?): T? {
  // Starts at the parent, so this is never passed to cb.
  var p = this.parent
  while (p != null) {
    cb(p)?.also { return it }
    p = p.parent
  }
  return null
}

/**
 * Recherche sur lui-même puis des parents de la propriété d'un material.
 *
 * @return La première valeur non nulle retournée par le callback.
 */
public fun <T : Any> IMaterial.inSelfAncestors(cb: (IMaterial) -> T?) = cb(this) ?: this.inAncestors(cb)

/**
 * Itération des parents (vers la racine) du material.
 * Le callback récupère les parents successifs vers la racine (ROOT inclus).
 */
public fun IMaterial.ofAncestors(cb: (IMaterial) -> Unit) {
  var p = this.parent
  while (p != null) {
    cb(p)
    p = p.parent
  }
}

/** Itération sur le material lui-même puis ses parents. */
public fun IMaterial.ofSelfAncestors(cb: (IMaterial) -> Unit) {
  cb(this)
  this.ofAncestors(cb)
}

/**
 * Itération des frères qui précèdent le material, du plus proche jusqu'au premier.
 *
 * @return La première valeur non nulle retournée par le callback.
 */
public fun <T : Any> IMaterial.inPrevSiblings(cb: (IMaterial) -> T?): T? {
  val list: MutableList<IMaterial> = mutableListOf()
  // Returning true ends inChildren at this. If this is not among the parent's children, every
  // child is collected.
  parent?.inChildren { if (it === this) true else { list += it; null } }
  // The collected order runs first to last, so walking it backwards starts with the closest
  // sibling.
  for (i in list.indices.reversed()) {
    cb(list[i])?.also { return it }
  }
  return null
}

/** Itération des frères qui précèdent le material (du plus proche jusqu'au premier). */
public fun IMaterial.ofPrevSiblings(cb: (IMaterial) -> Unit) {
  val list: MutableList<IMaterial> = mutableListOf()
  parent?.inChildren { if (it === this) true else { list += it; null } }
  for (i in list.indices.reversed()) {
    cb(list[i])
  }
}

/**
 * Itération sur les frères qui suivent le material.
 *
 * @return La première valeur non nulle retournée par le callback.
 */
public fun <T : Any> IMaterial.inNextSiblings(cb: (IMaterial) -> T?): T? {
  var found = false
  // Returns null when there is no parent or when this is not found among its children.
  return parent?.inChildren {
    if (found) cb(it) else {
      if (it === this) {
        found = true
      }
      null
    }
  }
}

/**
 * Itération des enfants du material dans l'ordre inverse.
 *
 * @return La première valeur non nulle retournée par le callback.
 */
public fun <T : Any> IMaterial.inReverseChildren(cb: (IMaterial) -> T?): T? {
  val list = ArrayList<IMaterial>()
  // The children are copied first so they can be read in reverse. cb may return early from any
  // index.
  ofChildren(list::add)
  var i = list.size - 1
  while (i >= 0) {
    cb(list[i--])?.also { return it }
  }
  return null
}

/**
 * Itère en profondeur dans les descendants du material (this exclu).
 * [skipChildren] Permet de compter pour 0 la descendance d'un material.
 * Le callback de test arrête l'itération dès qu'il retourne une valeur non nulle.
 * @return Cette valeur retournée par cb, ou null si aucun callback n'a retourné une valeur non nulle.
 */
public fun <T : Any> IMaterial.inTree(skipChildren: ((IMaterial) -> Boolean)? = null, cb: (IMaterial) -> T?): T? =
  inChildren { cb(it) ?: if (skipChildren?.invoke(it) == true) null else it.inTree(skipChildren, cb) }

/*
 * Itère en profondeur à partir de this donc test d'abord this.
 */
public fun <T : Any> IMaterial.inSelfTree(skipChildren: ((IMaterial) -> Boolean)? = null, cb: (IMaterial) -> T?): T? =
  cb(this) ?: if (skipChildren?.invoke(this) == true) null else inTree(skipChildren, cb)

/**
 * Parcourt des descendant de la matière en profondeur.
 * @param enter Le callback de parcours en entrée
 * @param exit Le callback de parcours en sortie
 * @param skipChildren Permet de compter pour 0 la descendance d'un material.
 */
public fun IMaterial.ofTree(
  skipChildren: ((IMaterial) -> Boolean)? = null,
  exit: ((IMaterial) -> Unit)? = null,
  enter: (IMaterial) -> Unit
) {
  ofChildren {
    enter(it)
    if (skipChildren?.invoke(it) != true) {
      it.ofTree(skipChildren, exit, enter)
    }
    // exit runs even when the children were skipped, so every enter has a matching exit.
    exit?.invoke(it)
  }
}

/** Parcourt en profondeur de this lui-même puis de ses descendant. Voir [ofTree]. */
public fun IMaterial.ofSelfTree(
  skipChildren: ((IMaterial) -> Boolean)? = null,
  exit: ((IMaterial) -> Unit)? = null,
  enter: (IMaterial) -> Unit
) {
  enter(this)
  if (skipChildren?.invoke(this) != true) {
    this.ofTree(skipChildren, exit, enter)
  }
  exit?.invoke(this)
}

/**
 * Itère en profondeur avec possibilité de ne pas parcourir des sous-arbres
 * et de s'arrêter.
 */
public fun IMaterial.iterSelfTree(cb: (IMaterial) -> IterNext) {
  iterNode(cb, this)
}

// Itère sur un noeud
// ... renvoie IterNext.stop si l'itération doit s'arrêter
private fun iterNode(cb: (IMaterial) -> IterNext, m: IMaterial): IterNext {
  // skipChildren turns into next, so the caller goes on with the next sibling. Only stop goes up
  // through every level.
  when (cb(m)) {
    IterNext.skipChildren -> return IterNext.next
    IterNext.stop -> return IterNext.stop
    else -> {}
  }
  // Parcourt ses enfants dans l'ordre de déclaration...
  return m.inChildren { if (iterNode(cb, it) == IterNext.stop) IterNext.stop else null } ?: IterNext.next
}

/**
 * Itère en largeur. Un un cb de test permet de court-circuiter l'itération quand c'est trouvé
 * (retour d'une valeur non nulle).
 *
 * @param skipChildren Si ce test retourne vrai, la matière testé est compté pour 0, et on
 * ne regarde pas ses fils, mais on traite ses autres frères.
 * @return La première valeur non nulle sinon null.
 */
fun <T : Any> IMaterial.inSiblingTree(
  skipChildren: ((IMaterial) -> Boolean)? = null,
  cb: (IMaterial) -> T?
): T? {
  val list = LinkedList<IMaterial>()
  list.add(this)
  do {
    // this is only used as the starting point and is never passed to cb. Each child is passed to
    // cb before it is queued.
    val ch = list.removeFirst()
    ch.inChildren {
      cb(it)?.also { r -> return@inChildren r }
      if (skipChildren?.invoke(it) != true) {
        list += it
      }
      null
    }?.also { return it }
  } while (list.isNotEmpty())
  return null
}

/**
 * Itère en largeur les descendants de this mais pas this (this compté pour 0).
 * @param skipChildren Si ce test retourne vrai, la matière testé est compté pour 0, et on
 * ne regarde pas ses fils, mais on traite ses autres frères.
 */
fun IMaterial.ofSiblingTree(
  skipChildren: ((IMaterial) -> Boolean)? = null,
  cb: (IMaterial) -> Unit
) {
  val list = LinkedList<IMaterial>()
  list.add(this)
  do {
    val ch = list.removeFirst()
    ch.ofChildren {
      cb(it)
      if (skipChildren?.invoke(it) != true) {
        list += it
      }
    }
  } while (list.isNotEmpty())
}

/**
 * Itère en largeur tous les material qui peuvent être atteints à partir de this à la fois par
 * arborescence et par référence [MaterialRefUri] / [BinaryWithMeta].
 * Les références peuvent vite faire tourner en rond le parcours : on ne traite donc pas deux fois
 * un material déjà vu (this compris).
 * Il est possible de passer null sur les callbacks de filtre.
 * @param skipChildren Si ce test retourne vrai, la matière testé est compté pour 0, et on
 * ne regarde pas ses fils, mais on traite ses autres frères.
 * @param skipRef Test si une référence vers le material [target] ne doit pas être parcourue (retour true).
 */
fun IMaterial.ofGraph(
  c: DoCtx,
  skipChildren: ((IMaterial) -> Boolean)? = null,
  skipRef: ((from: IMaterial, target: IMaterial) -> Boolean)? = null,
  cb: (IMaterial) -> Unit
) {
  val list = LinkedList<IMaterial>()
  list.add(this)
  val refs = HashSet<IMaterial>()
  refs += this
  do {
    val ch = list.removeFirst()
    // The queue starts with this, so the do-while body runs at least once. Every queued material
    // has its children visited, so the loop ends when no unvisited material is left.
    ch.ofChildren {
      cb(it)
      if (skipChildren?.invoke(it) != true) {
        list += it
      }
      // Only IMaterialXmlId children are recorded as seen, so a reference to one already met in
      // the tree is not visited again. Other children are never recorded, so a reference can still
      // reach them a second time.
      if (it is IMaterialXmlId) {
        refs += it
      }
      if (it is MaterialRefUri) {
        it.target(c)?.also { ref ->
          if (refs.add(ref) && skipRef?.invoke(it, ref) != true) {
            cb(ref)
            if (skipChildren?.invoke(ref) != true) {
              list += ref
            }
          }
        }
      } else if (it is BinaryWithMeta) {
        it.meta(c)?.also { ref ->
          if (refs.add(ref) && skipRef?.invoke(it, ref) != true) {
            cb(ref)
            if (skipChildren?.invoke(ref) != true) {
              list += ref
            }
          }
        }
      }
    }
  } while (list.isNotEmpty())
}

/*
 * Parcourt le graphe comme [ofGraph] et retourne la première valeur non nulle retournée par cb,
 * ou null si aucune.
 *
 * Le [skipRef] permet de ne pas parcourir une référence.
 */
fun <T : Any> IMaterial.inGraph(
  c: DoCtx,
  skipChildren: ((IMaterial) -> Boolean)? = null,
  skipRef: ((from: IMaterial, target: IMaterial) -> Boolean)? = null,
  cb: (IMaterial) -> T?
): T? {
  val list = LinkedList<IMaterial>()
  list.add(this)
  val refs = HashSet<IMaterial>()
  refs += this
  do {
    val ch = list.removeFirst()
    ch.inChildren {
      // This return@ leaves inChildren with r. The ?.also below then returns it from the whole
      // function.
      cb(it)?.also { r -> return@inChildren r }
      if (skipChildren?.invoke(it) != true) {
        list += it
      }
      if (it is IMaterialXmlId) {
        refs += it
      }
      if (it is MaterialRefUri) {
        it.target(c)?.also { ref ->
          if (refs.add(ref) && skipRef?.invoke(it, ref) != true) {
            cb(ref)?.also { r -> return@inChildren r }
            if (skipChildren?.invoke(ref) != true) {
              list += ref
            }
          }
        }
      } else if (it is BinaryWithMeta) {
        it.meta(c)?.also { ref ->
          if (refs.add(ref) && skipRef?.invoke(it, ref) != true) {
            cb(ref)?.also { r -> return@inChildren r }
            if (skipChildren?.invoke(ref) != true) {
              list += ref
            }
          }
        }
      }
      null
    }?.also { return it }
  } while (list.isNotEmpty())
  return null
}
