/*
 * Keeps the DoCtx passed to initDoer for subclasses to use.
 */
package eu.velvevo.kdo.doer

open class DoerCtx : IDoerInitable {
  /**
   * Reading c before initDoer runs throws UninitializedPropertyAccessException.
   */
  lateinit var c : DoCtx
  override fun initDoer(c : DoCtx) { this.c = c }
}
