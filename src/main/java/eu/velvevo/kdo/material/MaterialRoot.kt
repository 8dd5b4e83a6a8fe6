/*
 * Concrete root of a material tree, bound to a source node, with at most one child. Ids come from
 * the source's content id or refUri.
 */
package eu.velvevo.kdo.material

import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.ids.SrcFeatureIds
import org.w3c.dom.Node

open class MaterialRoot :IMaterialRoot, IMaterialCtId{

  override val tag: String get() {return "sc:item"}
  final override val srcNode : ISrcNode
  /**
   * Mutable so the single child can be attached after the root exists; null means no children.
   */
  override var start : IMaterial? = null
  final override val node: Node?

  override val parent: IMaterial? get() = super<IMaterialRoot>.parent
  override val root: IMaterialRoot get() = super<IMaterialRoot>.root
  // IMaterialCtId
  override val ctId: String? get() = SrcFeatureIds.getSrcCtId(srcNode)
  /**
   * Empty because local ids are paths relative to this root.
   */
  override val localId: String get() = ""
  override val globalId: String get() = SrcFeatureIds.getSrcCtIdOrRefUri(srcNode)
  override fun toString(): String {
    return this::class.simpleName + ": "+srcNode.srcUri
  }
  constructor(srcNode: ISrcNode, node : Node?) {
    this.srcNode = srcNode
    this.node = node
  }
}
