package eu.velvevo.kdo.material

import eu.velvevo.kdo.doer.DoCtx

/**
 * Pointeur vers une liste de matières cibles via 0..* @refUri
 */
interface IMaterialRefUris<S:IMaterial> {
  val allowed: Array<out Class<out IMaterial>>
  /**
   * The return type is non-null, so no targets cannot be signalled by null.
   */
  fun targets(c: DoCtx): List<S>
}
