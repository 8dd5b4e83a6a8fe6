package eu.velvevo.kdo.material

import eu.velvevo.kdo.doer.DoCtx

/** Représente un binaire pour lequel on veut déterminer des dimensions spatiales. */
abstract class BinarySpatial(override val parent: BinaryRoot): ISpatialBinary {
  /**
   * Recomputed from the root's source node on each call; nothing is cached.
   */
  override fun spatialProps(c: DoCtx): SpatialProps? = fetchSpatialProps(root.srcNode, c)
}
