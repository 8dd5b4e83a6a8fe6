/*
 * Field that holds a set of fields and may carry an xml:id.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class FieldSetOf<S : IField>(override val tag: String, parent: IMaterial, node: Element?): MaterialSet<S>(parent, node), IField, IMaterialXmlId {
  /**
   * getAttribute returns an empty string for a missing attribute, so an empty value becomes null
   * and localId falls back to the set's own id.
   */
  override val xmlId: String? = node?.getAttribute("xml:id")?.ifEmpty { null }
  override val localId: String get() = xmlId ?: super<MaterialSet>.localId

  override fun removeAt(index: Int): S = super.removeAt(index)
}
