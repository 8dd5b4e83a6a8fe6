/*
 * Leaf text material wrapping a DOM text node: it has no children and prints as its characters.
 */
package eu.velvevo.kdo.material

import org.w3c.dom.Text

class TextChars(
    override val parent: IMaterial,
    node: Text?,
    /**
     * Nos chars sous forme de String.
     */
    var chars: String = node?.nodeValue ?: ""
) : Material(parent, node), ITextInline {

    override val tag get() = "#text"

    /**
     * Empty or whitespace-only chars count as unfilled.
     */
    override fun isFilled(): Boolean = !chars.isBlank()

    override fun <T> inChildren(cb: (IMaterial) -> T?): T? = null

    override fun ofChildren(cb: (IMaterial) -> Unit) = Unit

    override fun toString() = chars

}
