/*
 * Writes plain HTML to an Appendable, reusing the XML writer's element stack and escaping. Boolean
 * attributes are written bare. Void elements get no end tag and no self-closing slash. Script and
 * style text is copied unescaped except where it would close its own element.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.commons.pools.PoolBuffers
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.kdo.doer.IDoHtml

/**
 * HTML output.
 */
open class DoHtmlToAppendable<O : Appendable>(out: O) : DoXmlToAppendable<O>(out), IDoHtml {

  override var hLevel = 1

  override fun att(name: String) {
    if (!eltStarted) throw ScException("Owner element not declared.")
    // HTML boolean attribute: the name alone means true.
    out.append(' ').append(name)
  }

  override fun textValue(t: CharSequence) = names.lastOrNull().let { name ->
    if (name == "style" || name == "script") textValueInCdata(name, t)
    else super.textValue(t)
  }
  override fun txt(cb: DoFuncAppendable) = names.lastOrNull().let { name ->
    if (name == "style" || name == "script") {
      inElt()
      PoolBuffers.popStringBuilder().let { sb ->
        cb(sb)
        textValueInCdata(name, sb)
        PoolBuffers.freeStringBuilder(sb)
      }
    } else super<DoXmlToAppendable>.txt(cb)
  }

  protected fun textValueInCdata(name: String, t: CharSequence) {
    for (i in 0..t.length - 1) t[i].let { c ->
      if (c == '<' && i + name.length + 1 <= t.length - 1 && t[i + 1] == '/'
        && t.regionMatches(i + 2, name, 0, name.length, ignoreCase = true)
      ) {
        if (name == "script") out.append("\\u003c") else out.append("\\00003c")
      } else out.append(c)
    }
  }


  override fun endElt() {
    val name = names.removeLast()
    if (eltStarted) {
      eltStarted = false
      // The start tag is closed first, so an empty void element comes out as "<br>".
      out.append('>')
      // An empty void element (br, img, meta...) has no end tag in HTML.
      if (name in htmlVoidElts) return
    }
    out.append("</").append(name).append('>')
  }

  override val isPolyglot = false

  /**
   * No CDATA directive exists here; all commands go to the XML writer.
   */
  override fun directive(command: Any) = super<DoXmlToAppendable>.directive(command)

}
