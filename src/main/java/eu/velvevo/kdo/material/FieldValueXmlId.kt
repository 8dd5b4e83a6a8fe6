package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class FieldValueXmlId(
  tag: String,
  parent: IMaterial,
  node: Element?,
  value: String
): FieldValue(tag, parent, node, value), IMaterialXmlId {
  override val xmlId = node?.getAttribute("xml:id")?.ifEmpty { null }
  override val localId: String
    get() {
      // xmlId is null when there is no node or no xml:id; the positional local id is used then.
      return xmlId ?: super.localId
    }
}
