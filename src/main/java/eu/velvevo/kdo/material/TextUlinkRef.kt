/*
 * Abstract inline sc:uLink material whose link target is read from the sc:refUri attribute;
 * subclasses give the role and allowed classes.
 */
package eu.velvevo.kdo.material

import eu.velvevo.kdo.doer.DoCtx
import org.w3c.dom.Element

abstract class TextUlinkRef<M : IMeta, I : ITextInline, R : IMaterial>(parent: IMaterial, node: Element?,
    override val allowed: Array<Class<out IMaterial>>) : TextTagSetMeta<M, I>(parent, node), IMaterialRefUri<R>, ITextInline {

  /**
   * Null when no DOM element is given.
   */
  override val refUri = node?.getAttribute("sc:refUri")

  override val tag get() = "sc:uLink"

  abstract val role: String

  override fun target(c: DoCtx) = super<IMaterialRefUri>.target(c)
}
