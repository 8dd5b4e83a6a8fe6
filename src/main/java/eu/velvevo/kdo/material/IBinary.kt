/*
 * Content that has a source node and optional meta resolved through a context.
 */
package eu.velvevo.kdo.material

import com.velvevo.src.ISrcNode
import eu.velvevo.kdo.doer.DoCtx

interface IBinary : IContent {
  fun meta(c: DoCtx): IMeta?
  val contentSrc: ISrcNode
}
