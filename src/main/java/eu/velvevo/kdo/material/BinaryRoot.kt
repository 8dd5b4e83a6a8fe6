/*
 * Material root for a binary source node, tagged sc:binary, and the parent of spatial binaries.
 */
package eu.velvevo.kdo.material

import com.velvevo.src.ISrcNode

class BinaryRoot(srcNode: ISrcNode): MaterialRoot(srcNode,null) {
  override val tag: String get() = "sc:binary"
}
