/*
 * Renders each inline element of a paragraph in order, either to HTML output or as plain text
 * appended to a buffer.
 */
package eu.velvevo.kdo.doer.web

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.material.ITextInline
import eu.velvevo.kdo.material.TextMonoPara

open class DoerPara<T : TextMonoPara<ITextInline>> : DoerInlineTextBase() {

  open fun doPara(m: T?, o: IDoHtml, c: DoCtx): Unit {
    // Writes nothing when the paragraph or its inline list is null.
    if (m != null) m.para?.apply {
      for (p in this) writeInline(p, o, c)
    }
  }

  /**
   * Yields null instead of an empty builder when no text was appended.
   */
  open fun asString(m: T, c: DoCtx): StringBuilder? = StringBuilder().apply {
    // The qualified receiver is needed because inside apply the plain receiver is the
    // StringBuilder.
    this@DoerPara.asString(m, this, c)
  }.takeUnless { it.isEmpty() }

  open fun asString(m: T, sb: Appendable, c: DoCtx): Unit {
    for (p in m.para) asString(p, sb, c)
  }
}
