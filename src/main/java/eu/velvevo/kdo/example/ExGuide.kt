/*
 * Builds the material tree of the example model from an XML item. load parses the source node into
 * a DOM, wraps the document element in a MaterialRoot, and sets the root's start to an ExGuide
 * built from the first ex:guide element. Guides and sections read their title and, recursively,
 * their direct ex:section children. Each section also holds an ExBody of sc:para paragraphs, whose
 * inlines are text nodes and nested sc:inlineStyle styles. ofChildren visits a section's body
 * before its subsections, and inChildren searches in that same order and stops at the first
 * non-null result.
 */
package eu.velvevo.kdo.example

import com.velvevo.src.ISrcContent
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect
import eu.velvevo.commons.util.xml.firstElt
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.material.IMaterialRoot
import eu.velvevo.kdo.material.IMeta
import eu.velvevo.kdo.material.ITextBlock
import eu.velvevo.kdo.material.ITextInline
import eu.velvevo.kdo.material.MaterialLocalXmlId
import eu.velvevo.kdo.material.MaterialRoot
import eu.velvevo.kdo.material.TextChars
import eu.velvevo.kdo.material.TextInlineStyle
import eu.velvevo.kdo.material.TextMultiPara
import eu.velvevo.kdo.material.TextPara
import eu.velvevo.xml.xalan.stree.StreeDOMBuilder
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.Text
import org.xml.sax.InputSource

/**
 * The material of the example model: a guide item.
 * ```
 * <sc:item xmlns:sc="urn:velvevo:kdo" xmlns:ex="urn:velvevo:kdo:example">
 *  <ex:guide><ex:title>Guide</ex:title>
 *   <ex:section xml:id="intro"><ex:title>Intro</ex:title>
 *    <sc:body><sc:para>Text <sc:inlineStyle role="emp">stressed</sc:inlineStyle></sc:para></sc:body>
 *    <ex:section>…sub sections…</ex:section>
 *   </ex:section>
 *  </ex:guide>
 * </sc:item>
 * ```
 */
class ExGuide(override val parent: IMaterialRoot, node: Element) : MaterialLocalXmlId(parent, node), IExSections {
  override val tag: String get() = "ex:guide"
  /**
   * A missing ex:title gives an empty title.
   */
  override val title: String = node.firstElt("ex:title")?.textContent ?: ""
  override val sections: List<ExSection> = childElts(node, "ex:section").map { ExSection(this, it) }
  override fun ofChildren(cb: (IMaterial) -> Unit) = sections.forEach(cb)
  override fun <T> inChildren(cb: (IMaterial) -> T?): T? = sections.firstNotNullOfOrNull(cb)

  /** The loader of the model's items: a node that hands it out for MATERIALROOT_ASPECT_TYPE has its material cached by SrcFeatureCachedObjects. */
  companion object : ICachedObjectAspect {
    // The content handed in must be an ISrcNode, or the cast throws.
    override fun buildObject(pContent: ISrcContent): Any = load(pContent as ISrcNode)

    /** Reads the item of [src] into its material: a root whose start is the guide. */
    fun load(src: ISrcNode): IMaterialRoot {
      // use closes the stream once parsing ends, even when parsing throws.
      val doc = src.newInputStream(false).use { StreeDOMBuilder.parseDocument(InputSource(it)) }
      val item = doc.documentElement
      // If the item has no ex:guide element, the root's start stays null.
      return MaterialRoot(src, item).also { root -> root.start = item.firstElt("ex:guide")?.let { ExGuide(root, it) } }
    }
  }
}

/** A material with a title and sub sections. */
interface IExSections : IMaterial {
  val title: String
  val sections: List<ExSection>
}

class ExSection(override val parent: IMaterial, node: Element) : MaterialLocalXmlId(parent, node), IExSections {
  override val tag: String get() = "ex:section"
  override val title: String = node.firstElt("ex:title")?.textContent ?: ""
  /**
   * When sc:body is missing, the body is built from a null node and holds no paragraphs.
   */
  val body = ExBody(this, node.firstElt("sc:body"))
  override val sections: List<ExSection> = childElts(node, "ex:section").map { ExSection(this, it) }
  override fun ofChildren(cb: (IMaterial) -> Unit) { cb(body); sections.forEach(cb) }
  override fun <T> inChildren(cb: (IMaterial) -> T?): T? = cb(body) ?: sections.firstNotNullOfOrNull(cb)
}

class ExBody(override val parent: IMaterial, node: Element?) : TextMultiPara<ITextBlock>(parent, node) {
  override val tag: String get() = "sc:body"
  init { if (node != null) childElts(node, "sc:para").forEach { add(ExPara(this, it)) } }
}

class ExPara(override val parent: IMaterial, node: Element) : TextPara<IMeta, ITextInline>(parent, node) {
  init { inlines(this, node).forEach { add(it) } }
}

class ExStyle(override val parent: IMaterial, node: Element) : TextInlineStyle<IMeta, ITextInline>(parent, node) {
  /**
   * DOM getAttribute returns an empty string when role is absent.
   */
  override val role: String = node.getAttribute("role")
  init { inlines(this, node).forEach { add(it) } }
}

/**
 * Only direct children are matched, by qualified nodeName, so an element must carry exactly the
 * prefix written in the code; the same namespace under another prefix is not found.
 */
private fun childElts(e: Element, name: String): List<Element> {
  val l = ArrayList<Element>()
  var n: Node? = e.firstChild
  while (n != null) { if (n is Element && n.nodeName == name) l.add(n); n = n.nextSibling }
  return l
}

/** Text and sc:inlineStyle children of a paragraph or a style. */
private fun inlines(parent: IMaterial, e: Element): List<ITextInline> {
  val l = ArrayList<ITextInline>()
  var n: Node? = e.firstChild
  while (n != null) {
    // Every Text node is kept, including whitespace-only nodes and CDATA sections. Comments and
    // other elements are skipped.
    if (n is Text) l.add(TextChars(parent, n))
    else if (n is Element && n.nodeName == "sc:inlineStyle") l.add(ExStyle(parent, n))
    n = n.nextSibling
  }
  return l
}
