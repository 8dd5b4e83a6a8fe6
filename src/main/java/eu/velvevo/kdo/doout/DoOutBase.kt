/*
 * Builds each of its text, JSON, JS, XML and HTML writers from one binary stream that the subclass
 * supplies through asBinary(), wrapping it in a fresh Utf8Writer on each call.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.commons.stream.Utf8Writer
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.doer.IDoJs
import eu.velvevo.kdo.doer.IDoJson
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.doer.IDoXml
import eu.velvevo.kdo.doer.IDoXmlNs

abstract class DoOutBase: IDoOut {

  override fun asText(): Appendable {
    // Each call creates a new writer; whether two writers share one stream depends on asBinary().
    return Utf8Writer(asBinary())
  }

  override fun asJson(indent: Boolean): IDoJson {
    return DoJsonToAppendable(Utf8Writer(asBinary()))
  }

  override fun asJs(): IDoJs {
    return  DoJsToAppendable(Utf8Writer(asBinary()))
  }

  override  fun asJsXml(): DoJsXmlToAppendable<Appendable> {
    return DoJsXmlToAppendable<Appendable>(Utf8Writer(asBinary()))
  }

  override fun asXml(indent: Boolean): IDoXml {
    return DoXmlToAppendable(Utf8Writer(asBinary()))
  }

  override fun asXsl(indent: Boolean): IDoXsl {
    return DoXslToAppendable(Utf8Writer(asBinary()))
  }

  override fun asXmlNs(pullupNs: Boolean, indent: Boolean): IDoXmlNs {
    return DoXmlNsToAppendable(Utf8Writer(asBinary()))
  }

  override fun asHtmlDoc(polyglot: Boolean, indent: Boolean): IDoHtml {
    val  w : Appendable = Utf8Writer(asBinary())
    // The doctype line goes out before the returned writer produces anything.
    w.append("<!DOCTYPE html>").append('\n')
    // polyglot picks the polyglot HTML writer; otherwise the plain HTML writer is used.
    return if (polyglot) DoHtmlPolyglotToAppendable(w) else DoHtmlToAppendable(w)
  }

  override fun asHtml(polyglot: Boolean, indent: Boolean): IDoHtml {
    val  w : Appendable = Utf8Writer(asBinary())
    return if (polyglot) DoHtmlPolyglotToAppendable(w) else DoHtmlToAppendable(w)
  }


}
