/*
 * Leaf field that carries a string value and has no children.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class FieldValue(override val tag: String, parent: IMaterial, node: Element?, val value: String) : Material(parent, node), IField {
  override fun <T> inChildren(cb: (IMaterial) -> T?): T? = null
  override fun ofChildren(cb: (IMaterial) -> Unit) {}

  companion object {
    /**
     * Gives the node's text content, or an empty string when the node or its text is null.
     */
    fun defaultVal(node: Element?): String = if(node!=null) node.getTextContent() ?: "" else ""
  }
}
