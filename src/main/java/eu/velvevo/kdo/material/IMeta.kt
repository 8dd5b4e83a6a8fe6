/*
 * Declares material whose parent is always non-null, unlike the root.
 */
package eu.velvevo.kdo.material

interface IMeta : IMaterial {
  override val parent: IMaterial
}
