package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class FieldRefItem<R : IMaterial>(override val tag: String, parent: IMaterial, node: Element?, allowed: Array<out Class<out IMaterial>>):
    MaterialRefUri<R>(parent, node, node?.getAttribute("sc:refUri"), allowed), IField, IMaterialXmlId {
  /**
   * Null when node is null or has no xml:id, and localId then falls back to the inherited id.
   */
  override val xmlId: String? = node?.getAttribute("xml:id")?.ifEmpty { null }
  override val localId: String get() = xmlId ?: super<MaterialRefUri>.localId

  override fun <T> inChildren(cb: (IMaterial) -> T?): T? = null
  override fun ofChildren(cb: (IMaterial) -> Unit) {}
}
