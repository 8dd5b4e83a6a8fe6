/*
 * Renders inline text nodes two ways: as HTML through an IDoHtml writer, and as plain text
 * appended to an Appendable. Container nodes become span elements whose class joins a short kind
 * prefix with the node's role, and each child goes back through writeInline, so nesting recurses.
 * Inline images become img elements only when their target resolves to a binary that has a URL.
 * The asString overloads keep only character data.
 */
package eu.velvevo.kdo.doer.web

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.doer.binaries.DoerBinary
import eu.velvevo.kdo.doer.modeling.IDoerInlineText
import eu.velvevo.kdo.material.IBinary
import eu.velvevo.kdo.material.ITextInline
import eu.velvevo.kdo.material.TextChars
import eu.velvevo.kdo.material.TextEmptyLeaf
import eu.velvevo.kdo.material.TextInlineImg
import eu.velvevo.kdo.material.TextInlineStyle
import eu.velvevo.kdo.material.TextObjectLeaf
import eu.velvevo.kdo.material.TextPhrase
import eu.velvevo.kdo.material.TextTextLeaf
import eu.velvevo.kdo.material.TextUlinkRef
import eu.velvevo.kdo.material.TextUlinkURL

/**
 * Open so subclasses can replace behaviour; urlToInlineImg is the protected hook for image
 * addresses.
 */
open class DoerInlineTextBase : IDoerInlineText<IDoHtml> {
  override fun writeChars(m: TextChars, o: IDoHtml, c: DoCtx) {
    o.txt(m.chars)
  }

  override fun writeUlinkRef(m: TextUlinkRef<*, *, *>, o: IDoHtml, c: DoCtx) {
    o.startElt("span")
    // The class pairs a prefix naming the node kind with the role, so role "" gives "tlr _".
    o.att("class", "tlr ${classRole(m.role)}")
    o.att("id", null)
    m.forEach { writeInline(it, o, c) }
    o.endElt()
  }

  override fun writeUlinkURL(m: TextUlinkURL<*, *>, o: IDoHtml, c: DoCtx) {
    o.startElt("span")
    o.att("class", "tlu ${classRole(m.role)}")
    o.att("id", null)
    m.forEach { writeInline(it, o, c) }
    o.endElt()
  }

  override fun writePhrase(m: TextPhrase<*, *>, o: IDoHtml, c: DoCtx) {
    o.startElt("span")
    o.att("class", "tph ${classRole(m.role)}")
    o.att("id", null)
    m.forEach { writeInline(it, o, c) }
    o.endElt()
  }

  override fun writeInlineStyle(m: TextInlineStyle<*, *>, o: IDoHtml, c: DoCtx) {
    o.startElt("span")
    o.att("class", "tis ${classRole(m.role)}")
    o.att("id", null)
    m.forEach { writeInline(it, o, c) }
    o.endElt()
  }

  override fun writeTextLeaf(m: TextTextLeaf<*>, o: IDoHtml, c: DoCtx) {
    o.startElt("span")
    o.att("class", "ttl ${classRole(m.role)}")
    o.att("id", null)
    m.forEach { writeInline(it, o, c) }
    o.endElt()
  }

  override fun writeInlineImg(m: TextInlineImg<*, *>, o: IDoHtml, c: DoCtx) {
    // A target that is not an IBinary, or a null URL, returns before anything is written, so no
    // empty img tag appears.
    val b = m.target(c) as? IBinary ?: return
    val url = urlToInlineImg(m, b, c) ?: return
    o.startElt("img")
    o.att("class", classRole(m.role))
    o.att("id", null)
    o.att("src", url)
    o.endElt()
  }

  /**
   * By default this is the site manager's URL for a single page built from the binary by the
   * binary doer.
   */
  protected open fun urlToInlineImg(m: TextInlineImg<*, *>, b: IBinary, c: DoCtx): String? =
    c.siteMgr.urlToPage(c.singletonPage(b, c.doer<DoerBinary<IBinary>>()))

  /**
   * Object and empty leaves produce no HTML.
   */
  override fun writeObjectLeaf(m: TextObjectLeaf<*, *>, o: IDoHtml, c: DoCtx) {}

  override fun writeEmptyLeaf(m: TextEmptyLeaf<*>, o: IDoHtml, c: DoCtx) {}

  override fun asString(m: ITextInline, sb: Appendable, c: DoCtx) {
    // Inline images, object leaves and empty leaves match no branch here, so they add no text.
    when (m) {
      is TextChars -> asString(m, sb, c)
      is TextPhrase<*, *> -> asString(m, sb, c)
      is TextInlineStyle<*, *> -> asString(m, sb, c)
      is TextTextLeaf<*> -> asString(m, sb, c)
      is TextUlinkRef<*, *, *> -> asString(m, sb, c)
      is TextUlinkURL<*, *> -> asString(m, sb, c)
    }
  }

  override fun asString(m: TextChars, sb: Appendable, c: DoCtx) {
    sb.append(m.chars)
  }

  override fun asString(m: TextPhrase<*, *>, sb: Appendable, c: DoCtx) {
    // Children go to the dispatching overload, so nested containers flatten to their characters in
    // order.
    m.forEach { asString(it, sb, c) }
  }

  override fun asString(m: TextInlineStyle<*, *>, sb: Appendable, c: DoCtx) {
    m.forEach { asString(it, sb, c) }
  }

  override fun asString(m: TextTextLeaf<*>, sb: Appendable, c: DoCtx) {
    m.forEach { asString(it, sb, c) }
  }

  override fun asString(m: TextUlinkRef<*, *, *>, sb: Appendable, c: DoCtx) {
    m.forEach { asString(it, sb, c) }
  }

  override fun asString(m: TextUlinkURL<*, *>, sb: Appendable, c: DoCtx) {
    m.forEach { asString(it, sb, c) }
  }

  /**
   * Keeps the class token non-empty: "" maps to "_", and any other role passes through unchanged.
   */
  protected fun classRole(role: String): String = if (role.isEmpty()) "_" else role
}
