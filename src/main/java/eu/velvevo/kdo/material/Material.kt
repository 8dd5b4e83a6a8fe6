/*
 * Base material that stores its DOM node. Root is found by walking up parents until a root, which
 * returns itself.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Node

abstract class Material(parent: IMaterial, node: Node?) : IMaterial{
  abstract override val parent : IMaterial
  override val root : IMaterialRoot get() = parent.root
  override val node: Node? = node

  override val localId get() = super<IMaterial>.localId
  override val globalId get() = super<IMaterial>.globalId
}
