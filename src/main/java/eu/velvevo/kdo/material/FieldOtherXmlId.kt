package eu.velvevo.kdo.material

import org.w3c.dom.Element

/** A un xml:id */
abstract class FieldOtherXmlId<T: IContent>(tag: String, parent: IMaterial, node: Element?): FieldOther<T>(tag, parent, node), IMaterialXmlId {
  override val xmlId = node?.getAttribute("xml:id")?.ifEmpty { null }
  /**
   * xmlId is null when there is no node or no xml:id; the inherited id is used then.
   */
  override val localId get() = xmlId ?: super.localId
}
