/*
 * Binary material that can report spatial properties for a DoCtx, possibly none.
 */
package eu.velvevo.kdo.material

import eu.velvevo.kdo.doer.DoCtx

interface ISpatialBinary : IBinary {
  fun spatialProps(c: DoCtx) : SpatialProps?
}
