/*
 * Package-level lookup of spatial properties for a source node, exposed to Java as BinaryKt.
 */
@file:JvmName("BinaryKt")

package eu.velvevo.kdo.material

import com.velvevo.src.ISrcNode
import eu.velvevo.kdo.doer.DoCtx

internal fun fetchSpatialProps(srcRoot: ISrcNode, c: DoCtx): SpatialProps? = TODO("chargement props")
