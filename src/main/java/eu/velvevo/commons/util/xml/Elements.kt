package eu.velvevo.commons.util.xml

import org.w3c.dom.Element

/**
 * The first child element whose name (tag name, with its prefix) is [name], or null.
 */
fun Element.firstElt(name: String): Element? {
  var n = firstChild
  while (n != null) {
    if (n is Element && n.nodeName == name) return n
    n = n.nextSibling
  }
  return null
}
