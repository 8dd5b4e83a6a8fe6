/*
 * A root holding character-size and rotation settings for images, with no node and no start
 * material.
 */
package eu.velvevo.kdo.material

import com.velvevo.src.ISrcNode
import org.w3c.dom.Node

class SpatialProps(val standardCharSize: Float?, private val limitCS: Float?, val rotateForbidden: Boolean?, override val srcNode: ISrcNode) : IMaterialRoot {
  /**
   * Falls back to standardCharSize when no limit is given, so it is null only when both are null.
   */
  val limitCharSize: Float? get() = limitCS ?: standardCharSize
  override val start: IMaterial? get() = null
  override val node: Node? get() = null
  override val tag: String get() = "imgProps"
}
