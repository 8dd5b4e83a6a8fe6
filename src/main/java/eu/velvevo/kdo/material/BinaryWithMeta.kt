/*
 * Binary leaf whose content is the named child of the root source node, and whose meta is looked
 * up on demand from the root's meta.xml entry.
 */
package eu.velvevo.kdo.material

import com.velvevo.src.ISrcNode
import eu.velvevo.kdo.doer.DoCtx
import org.w3c.dom.Node

abstract class BinaryWithMeta<M : IMeta>(parent: BinaryRoot) : IBinary {
  override val parent: BinaryRoot = parent
  override val root: IMaterialRoot get() = parent as IMaterialRoot
  override val contentSrc: ISrcNode = root.srcNode.findNodeChild(root.srcNode.contentName)
  override val node: Node? = null

  override fun <T> inChildren(cb: (IMaterial) -> T?): T? = null
  override fun ofChildren(cb: (IMaterial) -> Unit) {}

  /**
   * Resolves meta.xml through the context and returns it as M. It returns null when the entry does
   * not resolve or is not an instance of mClass.
   */
  fun fetchMeta(c: DoCtx, mClass: Class<out IMaterial>): M? {
    val metaSrc = c.resolveSrcNode(root.srcNode.findNodeChild("meta.xml"))
    return if (metaSrc != null && mClass.isInstance(metaSrc)) (metaSrc as M) else null
  }
}
