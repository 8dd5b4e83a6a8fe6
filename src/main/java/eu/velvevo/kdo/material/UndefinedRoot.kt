/*
 * Material root built from a source node, reporting the sc:undefined tag.
 */
package eu.velvevo.kdo.material

import com.velvevo.src.ISrcNode

class UndefinedRoot(srcNode: ISrcNode) : MaterialRoot(srcNode, null) {
	override val tag: String get() = "sc:undefined"
}
