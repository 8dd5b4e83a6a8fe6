package eu.velvevo.kdo.doer.binaries

/**
 * Unite de mesure d'une image
 */
enum class ImgPropsUnits {
  /**
   * Constant names are lowercase, so name() gives the unit text directly.
   */
  px, cm, mm, pt, pc
}
