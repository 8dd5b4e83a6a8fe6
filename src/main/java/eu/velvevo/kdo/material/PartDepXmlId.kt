/*
 * Adds an xml:id-based identifier to PartDep parts.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class PartDepXmlId<M : IMeta, C : IContent, P : IComposition>(
  tag: String,
  parent: P,
  elt: Element?,
  allowed: Array<Class<out IMaterial>>) : PartDep<M, C, P>(tag, parent, elt, allowed), IMaterialXmlId {

  /**
   * DOM returns an empty string for a missing attribute, so both cases become null and localId
   * falls back to the inherited value.
   */
  override val xmlId: String? = elt?.getAttribute("xml:id")?.ifEmpty { null }
  override val localId
    get() = xmlId ?: super.localId
}
