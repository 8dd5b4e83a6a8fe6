/*
 * Material whose parent is never null, narrowing the nullable parent of IMaterial.
 */
package eu.velvevo.kdo.material

interface IContent : IMaterial {
  override val parent: IMaterial
}
