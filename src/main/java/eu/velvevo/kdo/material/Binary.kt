/*
 * Base for a binary leaf under a BinaryRoot. It has no children, no DOM node and no meta. Its
 * content is the child of the root's source node named by contentName, looked up once at
 * construction.
 */
package eu.velvevo.kdo.material

import com.velvevo.src.ISrcNode
import eu.velvevo.kdo.doer.DoCtx
import org.w3c.dom.Node

abstract class Binary(parent: BinaryRoot) : IBinary {
  override val parent: BinaryRoot = parent
  override val root: IMaterialRoot get() = parent as IMaterialRoot
  override val contentSrc: ISrcNode = root.srcNode.findNodeChild(root.srcNode.contentName)
  override val node: Node? = null

  override fun meta(c: DoCtx): IMeta? = null

  override fun <T> inChildren(cb: (IMaterial) -> T?): T? = null
  override fun ofChildren(cb: (IMaterial) -> Unit) {}
}
