/*
 * Binary leaf like Binary, except that its content source is the root's source node itself rather
 * than a named child. It reports no children, no DOM node and no meta.
 */
package eu.velvevo.kdo.material

import com.velvevo.src.ISrcNode
import eu.velvevo.kdo.doer.DoCtx
import org.w3c.dom.Node

abstract class BinaryFolder(parent: BinaryRoot) : IBinary {
  override val parent: BinaryRoot = parent
  override val root: IMaterialRoot get() = parent as IMaterialRoot
  override val contentSrc: ISrcNode = root.srcNode
  override val node: Node? = null

  override fun meta(c: DoCtx): IMeta? = null

  override fun <T> inChildren(cb: (IMaterial) -> T?): T? = null
  override fun ofChildren(cb: (IMaterial) -> Unit) {}
}
