package eu.velvevo.kdo.material

import eu.velvevo.kdo.doer.DoCtx

/** Représente un binaire pour lequel on veut déterminer des dimensions spatiales. */
abstract class BinarySpatialWithMeta<M : IMeta>(parent: BinaryRoot): BinaryWithMeta<M>(parent), ISpatialBinary {
  /**
   * Same lookup as BinarySpatial, since this class cannot extend both parents.
   */
  override fun spatialProps(c: DoCtx): SpatialProps? = fetchSpatialProps(root.srcNode, c)
}
