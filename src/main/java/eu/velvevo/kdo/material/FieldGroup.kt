/*
 * Field base that gives Material a fixed tag.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class FieldGroup(override val tag: String, parent: IMaterial, node: Element?) : Material(parent, node), IField {
}
