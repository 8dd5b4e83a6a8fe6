package eu.velvevo.kdo.doer.binaries

/**
 * Holds image properties.
 */
class ImgProps {
  /**
   * All size fields start null, and no unit is kept here.
   */
  var width: Double? = null
  var height: Double? = null
  var dpi: Int? = null
  /** Screen and layout character sizes, when the image declares them. */
  var scs: Int? = null
  var lcs: Int? = null
  var rot = false
}
