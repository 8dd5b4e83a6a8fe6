/*
 * Writes HTML5 polyglot markup, meaning output that parses both as XML and as HTML, to an
 * Appendable, building on the XML writer's element-name stack and its open-start-tag flag. Script
 * and style text skips XML escaping. Only the sequences that would end a CDATA section or the
 * element are escaped. When cdataMarks is on, inElt opens a comment-wrapped CDATA section inside
 * script/style and endElt closes it.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.commons.pools.PoolBuffers
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.kdo.doer.IDoHtml

/**
 * HTML5 Polyglot output.
 */
open class DoHtmlPolyglotToAppendable<O : Appendable>(out: O) : DoXmlToAppendable<O>(out), IDoHtml {

  override val isPolyglot = true

  /**
   * Toggled by the ECdataMarks directive and read by inElt and endElt.
   */
  protected var cdataMarks = true

  override var hLevel = 1;

  override fun directive(command: Any) {
    when (command) {
      ECdataMarks.enable -> cdataMarks = true
      ECdataMarks.disable -> cdataMarks = false
      else -> super<DoXmlToAppendable>.directive(command)
    }
  }

  override fun att(name: String) {
    if (!eltStarted) throw ScException("Owner element not declared.")
    // XML allows no bare attribute, so a boolean attribute gets an empty value.
    out.append(' ').append(name).append("=\"\"")
  }


  override fun inElt() {
    if (eltStarted) {
      eltStarted = false
      out.append('>')
      val name = names.last()
      // The CDATA opener sits inside a comment so the script or CSS parser ignores it when the
      // page is read as HTML.
      if ((name == "style" || name == "script") && cdataMarks) out.append("/*<![CDATA[*/")
    }
  }

  override fun textValue(t: CharSequence) {
    val name = names.lastOrNull()
    if (name == "style" || name == "script") textScriptOrStyleWithoutCdata(name, t)
    else super.textValue(t)
  }

  override fun txt(cb: DoFuncAppendable) {
    val name = names.lastOrNull()
    if (name == "style" || name == "script") {
      inElt()
      PoolBuffers.popStringBuilder().let { sb ->
        cb(sb)
        textScriptOrStyleWithoutCdata(name, sb)
        PoolBuffers.freeStringBuilder(sb)
      }
    } else super<DoXmlToAppendable>.txt(cb)
  }

  protected fun textScriptOrStyleWithoutCdata(name: String, t: CharSequence) {
    for (i in 0..t.length - 1) t[i].let { c ->
      if (c == ']' && i + 2 <= t.length - 1 && t[i + 1] == ']' && t[i + 2] == '>') {
        if (name == "script") out.append("\\u005d") else out.append("\\00005d")
      } else if (c == '<' && i + name.length + 1 <= t.length - 1 && t[i + 1] == '/'
        && t.regionMatches(i + 2, name, 0, name.length, ignoreCase = true)
      ) {
        if (name == "script") out.append("\\u003c") else out.append("\\00003c")
      }
      else out.append(c)
    }
  }


  override fun endElt() {
    val name = names.removeLast()
    // If the start tag is still open the element had no content, inElt never ran, and no CDATA
    // opener needs closing.
    if (eltStarted) {
      eltStarted = false
      // An empty void element is written <br />, both XML and HTML.
      if (name in htmlVoidElts) { out.append(" />"); return }
      out.append('>')
    } else if ((name == "style" || name == "script") && cdataMarks) {
      out.append("/*]]>*/")
    }
    out.append("</").append(name).append('>')
  }
}
