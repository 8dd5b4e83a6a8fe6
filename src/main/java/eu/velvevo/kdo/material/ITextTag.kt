package eu.velvevo.kdo.material

/** Material that composes a text. */
interface ITextTag : IMaterial {
  /**
   * Each implementation decides what counts as filled.
   */
  fun isFilled(): Boolean
}
