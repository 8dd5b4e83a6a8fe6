/*
 * A list of materials that is itself a material, taking its root from its parent and treating its
 * elements as its children.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Node

/**
 * Classe de base des effectifs (ensembles de matières)
 */
abstract class MaterialSet<E : IMaterial>(parent: IMaterial, override val node: Node?) : ArrayList<E>(), IMaterial {
  abstract override val parent: IMaterial
  override val root: IMaterialRoot get() = parent.root
  /**
   * Returns the first non-null callback result and stops there; null when the list is empty or
   * every element yields null.
   */
  override fun <T> inChildren(cb: (IMaterial) -> T?): T?  { forEach { cb(it)?.also { return it } }; return null }
  override fun ofChildren(cb: (IMaterial) -> Unit) = forEach { cb(it) }
}
