/*
 * Checks the writers against exact strings, covering HTML, polyglot HTML, namespaced XML, XSL,
 * JSON and JS output. It also covers the conditional XML writers that emit a wrapper only around
 * content, replay of a recorded MlBuffer, and the CDM serializer and parser. Each test builds
 * output in a StringBuilder and compares the whole string, so any change in spacing or quoting
 * fails it.
 */
package eu.velvevo.kdo

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder
import eu.velvevo.commons.syntax.cdm.CdmSerializer
import eu.velvevo.kdo.doout.DoHtmlPolyglotToAppendable
import eu.velvevo.kdo.doout.DoHtmlToAppendable
import eu.velvevo.kdo.doout.DoJsToAppendable
import eu.velvevo.kdo.doout.DoJsonToAppendable
import eu.velvevo.kdo.doout.DoXmlCond
import eu.velvevo.kdo.doout.DoXmlIfAnyNode
import eu.velvevo.kdo.doout.DoXmlNsCond
import eu.velvevo.kdo.doout.DoXmlNsIfAnyNode
import eu.velvevo.kdo.doout.DoXmlNsToAppendable
import eu.velvevo.kdo.doout.DoXmlToAppendable
import eu.velvevo.kdo.doout.DoXslToAppendable
import eu.velvevo.kdo.doout.MlBuffer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/** The writers of the generation engine, each writing into a StringBuilder. */
class KdoWritersTest {

  @Test
  fun htmlEscapesTextAndScript() {
    val sb = StringBuilder()
    DoHtmlToAppendable(sb).apply {
      // The attribute's quote and < are escaped, and so are the text's < and &.
      startElt("p"); att("title", "a\"<b"); txt("x < y & z"); endElt()
      startElt("script"); txt("if (a</script>) {}"); endElt()
    }
    assertEquals("<p title=\"a&quot;&lt;b\">x &lt; y &amp; z</p><script>if (a\\u003c/script>) {}</script>", sb.toString())
    val pg = StringBuilder()
    // A valueless attribute gets an empty value, and the void element closes with " />".
    DoHtmlPolyglotToAppendable(pg).apply { startElt("input"); att("disabled"); endElt() }
    assertEquals("<input disabled=\"\" />", pg.toString())
  }

  @Test
  fun xmlNamespacesAreDeclaredOnce() {
    val sb = StringBuilder()
    DoXmlNsToAppendable(sb).apply {
      startElt("a:root"); ns("a", "urn:a")
      // Declaring a prefix already in scope with the same uri writes nothing.
      startElt("a:item"); ns("a", "urn:a"); txt("1"); endElt()
      endElt()
    }
    assertEquals("<a:root xmlns:a=\"urn:a\"><a:item>1</a:item></a:root>", sb.toString())
  }

  @Test
  fun xslStylesheet() {
    val sb = StringBuilder()
    DoXslToAppendable(sb).xslStylesheet { xslTemplate(match = "/") { xslValueOf("title") } }
    assertEquals("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/\"><xsl:value-of select=\"title\"/></xsl:template></xsl:stylesheet>", sb.toString())
  }

  @Test
  fun jsonAndJs() {
    assertEquals("[1,{\"a\":\"b\\\"\"},null]", DoJsonToAppendable.serialize(listOf(1, mapOf("a" to "b\""), null)))
    val sb = StringBuilder()
    DoJsToAppendable(sb).apply {
      line("let x = 1")
      // Parameters are joined by commas, and the JSON written through param goes inline.
      call("f") { param("x"); param { it.json { j -> j.startObj(); j.key("k").num(2); j.endObj() } } }
      // line adds its own semicolon and newline, while the call statement gets them only from br.
      br()
    }
    assertEquals("let x = 1;\nf(x,{\"k\":2});\n", sb.toString())
    // Writing a statement while an array is open is expected to throw.
    assertThrows(Exception::class.java) { DoJsToAppendable(StringBuilder()).apply { startArr(); line("x") } }
  }

  @Test
  fun conditionalOutputKeepsWrapperOnlyAroundContent() {
    fun write(content: Boolean): String {
      val sb = StringBuilder()
      DoXmlToAppendable(sb).apply {
        startElt("doc")
        // cond holds back the wrapper list and its attribute until DoXmlIfAnyNode sees content.
        val cond = DoXmlCond(this)
        cond.startElt("list"); cond.att("class", "l")
        // The attribute n joins the held wrapper, and the item element is the content that
        // releases it.
        DoXmlIfAnyNode(sub = cond).apply { att("n", "1"); if (content) { startElt("item"); endElt() } }
        cond.endElt()
        endElt()
      }
      return sb.toString()
    }
    assertEquals("<doc><list class=\"l\" n=\"1\"><item/></list></doc>", write(true))
    // With no content neither the wrapper nor its attributes appear, and doc, left empty, closes
    // itself.
    assertEquals("<doc/>", write(false))
    val sb = StringBuilder()
    val cond = DoXmlCond(DoXmlToAppendable(sb))
    cond.startElt("w")
    // The text comes before the element, yet the expected output keeps it inside the wrapper ahead
    // of <e/>.
    DoXmlIfAnyNode(includeTxt = false, sub = cond).apply { txt("t"); startElt("e"); endElt() }
    cond.endElt()
    assertEquals("<w>t<e/></w>", sb.toString())
    // The same with namespaces: the attribute and the text stay on the wrapper.
    val ns = StringBuilder()
    DoXmlNsToAppendable(ns).apply {
      startElt("doc")
      val nsCond = DoXmlNsCond(this)
      nsCond.startElt("w")
      DoXmlNsIfAnyNode(includeTxt = false, sub = nsCond).apply { att("n", "1"); txt("t"); startElt("e"); endElt() }
      nsCond.endElt()
      endElt()
    }
    assertEquals("<doc><w n=\"1\">t<e/></w></doc>", ns.toString())
  }

  @Test
  fun bufferReplaysIntoAnotherWriter() {
    val buf = MlBuffer(4)
    buf.startElt("b"); buf.txt("t"); buf.endElt()
    val sb = StringBuilder()
    // Replay writes the recorded events into another writer, here an XML one.
    buf.replayAll(DoXmlToAppendable(sb))
    assertEquals("<b>t</b>", sb.toString())
    // Replayed at a given start level, the recorded level changes apply from that level.
    val h = MlBuffer()
    h.hLevel++
    val html = DoHtmlToAppendable(StringBuilder())
    // Replayed from level 3, the one recorded increment leaves the target at 3 + 1 = 4.
    h.replayAll(html, 3)
    assertEquals(4, html.hLevel)
  }

  @Test
  fun cdmRoundTrip() {
    val cdm = CdmSerializer().run {
      // An apostrophe in a value is doubled, and a null property is written as its name followed
      // by ~.
      startArray(""); property("", "it's"); startObject(""); property("m", "a!b"); property("n", null); endObject(); endArray()
      appendable.toString()
    }
    assertEquals("['it''s'(m'a!b'n~)]", cdm)
    assertEquals(listOf("it's", mapOf("m" to "a!b", "n" to null)), CdmObjectBuilder.parseCdm(cdm))
    // An object left unclosed is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { CdmObjectBuilder.parseCdm("(a'x'") }
  }
}
