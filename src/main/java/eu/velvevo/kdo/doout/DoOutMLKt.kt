/*
 * Writes markup through the IDoHtml and IDoXml writers. It can emit a script element whose body a
 * callback fills, and it can copy a W3C DOM tree into a writer by walking it recursively and
 * turning each node into start and end element, attribute, text or comment calls.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.doer.IDoXml

import org.w3c.dom.Node

public fun IDoHtml.scriptJson(type: String, id: String? = null, cb: (IDoHtml) -> Unit) {
  startElt("script")
  // CDATA marks are disabled before the body is written and re-enabled only after endElt, so
  // output from the callback is written with them off.
  directive(ECdataMarks.disable)
  att("type", type)
  att("id", id)
  cb(this)
  endElt()
  directive(ECdataMarks.enable)
}


public fun IDoXml.copyNode(n: org.w3c.dom.Node) {
  when (n.nodeType) {
    Node.ELEMENT_NODE -> {
      startElt(n.nodeName)
      n.attributes.let { map ->
        for (i in 0 until map.length) {
          // Each attribute is emitted right after startElt, before any child is copied.
          map.item(i).let { a -> att(a.nodeName, a.nodeValue) }
        }
      }
      var c = n.firstChild
      while (c != null) {
        copyNode(c)
        c = c.nextSibling
      }
      endElt()
    }
    Node.TEXT_NODE -> txt(n.nodeValue)
    Node.COMMENT_NODE -> comment(n.nodeValue)
    Node.ATTRIBUTE_NODE -> att(n.nodeName, n.nodeValue)
    // A fragment emits no element of its own; only its children are copied.
    Node.DOCUMENT_FRAGMENT_NODE -> {
      var c = n.firstChild
      while (c != null) {
        copyNode(c)
        c = c.nextSibling
      }
    }
    else -> Unit
  }
}


public fun IDoHtml.copyNode(n: org.w3c.dom.Node) {
  when (n.nodeType) {
    Node.ELEMENT_NODE -> {
      startElt(n.nodeName)
      n.attributes.let { map ->
        for (i in 0 until map.length) {
          map.item(i).let { a -> att(a.nodeName, a.nodeValue) }
        }
      }
      var c = n.firstChild
      while (c != null) {
        copyNode(c)
        c = c.nextSibling
      }
      endElt()
    }
    Node.TEXT_NODE -> txt(n.nodeValue)
    Node.COMMENT_NODE -> comment(n.nodeValue)
    Node.ATTRIBUTE_NODE -> att(n.nodeName, n.nodeValue)
    Node.DOCUMENT_FRAGMENT_NODE -> {
      var c = n.firstChild
      while (c != null) {
        copyNode(c)
        c = c.nextSibling
      }
    }
    else -> Unit
  }
}


/**
 * This set is a mutable HashSet, while htmlVoidElts is exposed as a read-only Set.
 */
public val defaultHtmlDrawnElts: HashSet<String> = hashSetOf("img", "audio", "video", "table", "iframe", "canvas")

/**
 * The HTML elements that have no content nor end tag.
 */
val htmlVoidElts: Set<String> = hashSetOf("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "source", "track", "wbr")
