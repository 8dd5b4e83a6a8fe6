/*
 * Writes XSLT 1.0 stylesheets through the namespaced XML writer it extends. Each xsl* method maps
 * one XSLT instruction to an "xsl:"-prefixed element, and most of them go through xslElt. xslElt
 * opens the element, writes the attributes, runs the optional body on the same writer, and then
 * closes the element. The "xsl:" names only resolve inside [xslStylesheet], because it is what
 * binds the prefix to [XSL_NS]. An overlay template and its apply call share a mode prefix, so
 * they pair up with each other.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoXmlNs

/**
 * XSLT writer: an [IDoXmlNs] whose xsl* methods write the XSLT 1.0 instructions (prefix "xsl",
 * declared by [xslStylesheet]). Optional attributes are left out when null.
 */
interface IDoXsl : IDoXmlNs {

  /**
   * The constant names are written unchanged as attribute values, so each name must be the exact
   * XSLT keyword.
   */
  enum class EXslSortOrder { ascending, descending }
  /**
   * The names are backticked because the XSLT values contain a hyphen; for example, `upper-first`
   * writes case-order="upper-first".
   */
  enum class EXslSortCaseOrder { `upper-first`, `lower-first` }
  enum class EXslSortDataType { text, number }

  /**
   * The attributes are written right after startElt and before the body runs, so they land on the
   * open start tag rather than after child content.
   */
  private fun xslElt(name: String, vararg atts: Pair<String, String?>, body: ((IDoXsl).() -> Unit)? = null) {
    startElt("xsl:$name")
    for ((k, v) in atts) att(k, v)
    body?.invoke(this)
    endElt()
  }

  /** predefinedResultPrefixes are prefixes the caller declares itself through [ns]; nothing is written for them. */
  fun xslStylesheet(excludeResultPrefixes: List<String>? = null, predefinedResultPrefixes: List<String>? = null, extensionElementPrefixes: List<String>? = null, body: (IDoXsl).() -> Unit) {
    startElt("xsl:stylesheet")
    // The namespace is declared on the root element, so every nested xsl:* element can resolve its
    // prefix.
    ns("xsl", XSL_NS)
    att("version", "1.0")
    // The prefixes are joined with spaces, so listOf("a", "b") gives "a b". An empty list gives an
    // empty value, while null leaves the attribute out.
    att("exclude-result-prefixes", excludeResultPrefixes?.joinToString(" "))
    att("extension-element-prefixes", extensionElementPrefixes?.joinToString(" "))
    body(this)
    endElt()
  }

  fun xslParam(name: String, select: String? = null) = xslElt("param", "name" to name, "select" to select)
  fun xslTemplate(match: String? = null, mode: String? = null, priority: String? = null, name: String? = null, body: ((IDoXsl).() -> Unit)?) =
    xslElt("template", "match" to match, "mode" to mode, "priority" to priority, "name" to name, body = body)
  /** A template of the overlay mode: applied by [xslApplyOverlays]. */
  fun xslOverlay(match: String? = null, mode: String? = null, priority: String? = null, name: String? = null, body: ((IDoXsl).() -> Unit)?) =
    xslElt("template", "match" to match, "mode" to "overlay${mode ?: ""}", "priority" to priority, "name" to name, body = body)
  fun xslForEach(select: String, body: (IDoXsl).() -> Unit) = xslElt("for-each", "select" to select, body = body)
  /**
   * Each enum is written through its name; for example, EXslSortDataType.number gives
   * data-type="number".
   */
  fun xslSort(select: String? = null, order: EXslSortOrder? = null, caseOrder: EXslSortCaseOrder? = null, lang: String? = null, dataType: EXslSortDataType? = null) =
    xslElt("sort", "select" to select, "order" to order?.name, "case-order" to caseOrder?.name, "lang" to lang, "data-type" to dataType?.name)
  fun xslElement(name: String, body: (IDoXsl).() -> Unit) = xslElt("element", "name" to name, body = body)
  fun xslAttribute(name: String, body: (IDoXsl).() -> Unit) = xslElt("attribute", "name" to name, body = body)
  /**
   * The value becomes the text content of the attribute instruction, not an XPath expression.
   */
  fun xslAttribute(name: String, value: String) = xslElt("attribute", "name" to name) { txt(value) }
  fun xslCallTemplate(name: String, body: ((IDoXsl).() -> Unit)? = null) = xslElt("call-template", "name" to name, body = body)
  fun xslWithParam(name: String, select: String? = null, body: ((IDoXsl).() -> Unit)? = null) = xslElt("with-param", "name" to name, "select" to select, body = body)
  fun xslValueOf(select: String) = xslElt("value-of", "select" to select)
  fun xslCopyOf(select: String) = xslElt("copy-of", "select" to select)
  fun xslIf(test: String, body: (IDoXsl).() -> Unit) = xslElt("if", "test" to test, body = body)
  fun xslText(text: String, spacePreserve: Boolean? = null) {
    // disable-output-escaping is not offered; preserved spaces go through xml:space.
    xslElt("text", "xml:space" to (if (spacePreserve == true) "preserve" else null)) { txt(text) }
  }
  fun xslChoose(body: (IDoXsl).() -> Unit) = xslElt("choose", body = body)
  fun xslWhen(test: String, body: (IDoXsl).() -> Unit) = xslElt("when", "test" to test, body = body)
  fun xslOtherwise(body: (IDoXsl).() -> Unit) = xslElt("otherwise", body = body)
  fun xslVariable(name: String, select: String? = null, body: ((IDoXsl).() -> Unit)? = null) = xslElt("variable", "name" to name, "select" to select, body = body)
  fun xslApplyTemplates(select: String? = null, mode: String? = null, body: ((IDoXsl).() -> Unit)? = null) = xslElt("apply-templates", "select" to select, "mode" to mode, body = body)
  fun xslApplyOverlays(select: String? = null, mode: String? = null, body: ((IDoXsl).() -> Unit)? = null) = xslElt("apply-templates", "select" to select, "mode" to "overlay${mode ?: ""}", body = body)
  fun xslKey(name: String, match: String, use: String) = xslElt("key", "name" to name, "match" to match, "use" to use)

  companion object {
    // This is the XSLT namespace URI that xslStylesheet binds to the "xsl" prefix.
    const val XSL_NS = "http://www.w3.org/1999/XSL/Transform"
  }
}
