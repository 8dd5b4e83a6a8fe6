/*
 * Extension builders on IDoJsXml that write a script as a tree of js:-prefixed elements. Each one
 * opens an element with startElt, sets its attributes with att, writes text or runs a nested body
 * lambda, and then closes the element with endElt. Callers nest o, a, call, block and br to get
 * structure, with exp, s, num and bool at the leaves. The nullable-value overloads write nothing
 * when the value is null, while nul writes the literal text null.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.kdo.doer.DoFragment
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.xml.serializer.xerces.impl.JsSerializer

/**
 * Writes a js:script element, optionally declaring the js namespace and an id.
 */
inline fun IDoJsXml.script(
  id: String? = null,
  declareNs: Boolean? = false,
  body: IDoJsXml.() -> Unit,
) {
  startElt("js:script")
  if( declareNs == true ) {
    att("xmlns:js", "velvevo.eu:serializer:js:1.0")
  }
  if( id != null ) {
    att("id", id)
  }
  body()
  endElt()
}

inline fun IDoJsXml.noText(
  body: IDoJsXml.() -> Unit,
) {
  startElt("js:noText")
  body()
  endElt()
}

inline fun IDoJsXml.exp(
  k: CharSequence? = null,
  body: IDoJsXml.() -> Unit,
) {
  startElt("js:exp")
  att("k", k)
  body()
  endElt()
}

inline fun IDoJsXml.exp(
  k: CharSequence?,
  content: CharSequence?,
) {
  // A null content writes nothing at all, not even an empty js:exp element.
  if( content != null ) {
    startElt("js:exp")
    att("k", k)
    txt(content)
    endElt()
  }
}

inline fun IDoJsXml.exp(
  content: CharSequence,
) {
  startElt("js:exp")
  att("k", null)
  txt(content)
  endElt()
}

inline fun IDoJsXml.exp(
  content: String,
) {
  startElt("js:exp")
  att("k", null)
  txt(content)
  endElt()
}

inline fun IDoJsXml.block(
  k: CharSequence?,
  decl: CharSequence? = null,
  body: IDoJsXml.() -> Unit,
) {
  startElt("js:block")
  att("k", k)
  att("decl", decl)
  body()
  endElt()
}

inline fun IDoJsXml.block(
  decl: CharSequence? = null,
  body: IDoJsXml.() -> Unit,
) {
  startElt("js:block")
  att("k", null)
  att("decl", decl)
  body()
  endElt()
}

inline fun IDoJsXml.s(
  k: CharSequence? = null,
  format: JsSerializer.ETextFormat? = null,
  body: IDoJsXml.() -> String,
) {
  startElt("js:s")
  att("k", k)
  // Only the enum constant's name is written as the format attribute, and a null format passes
  // null through to att.
  att("format", format?.name)
  txt(body())
  endElt()
}

inline fun IDoJsXml.s(
  k: CharSequence? = null,
  value: CharSequence?,
) {
  if( value != null ) {
    startElt("js:s")
    att("k", k)
    att("format", null)
    txt(value.toString())
    endElt()
  }
}

inline fun IDoJsXml.s(
  value: CharSequence?,
) {
  if( value != null ) {
    startElt("js:s")
    att("k", null)
    att("format", null)
    txt(value.toString())
    endElt()
  }
}

inline fun IDoJsXml.nul(
  k: CharSequence? = null,
) {
  // Null becomes a js:exp with the text null, unlike the nullable overloads of exp, s, num and
  // bool, which leave out the element.
  startElt("js:exp")
  att("k", k)
  txt("null")
  endElt()
}

inline fun IDoJsXml.num(
  k: CharSequence? = null,
  number: Number?,
) {
  if( number != null ) {
    startElt("js:exp")
    att("k", k)
    // The number's toString text is written, so 3L gives 3 and 1.5 gives 1.5.
    txt(number.toString())
    endElt()
  }
}

inline fun IDoJsXml.num(
  number: Number,
) {
  startElt("js:exp")
  att("k", null)
  txt(number.toString())
  endElt()
}


inline fun IDoJsXml.bool(
  k: CharSequence? = null,
  bool: Boolean?,
) {
  if( bool != null ) {
    startElt("js:exp")
    att("k", k)
    // Kotlin's toString writes the values as the lowercase text true or false.
    txt(bool.toString())
    endElt()
  }
}

inline fun IDoJsXml.bool(
  bool: Boolean,
) {
  startElt("js:exp")
  att("k", null)
  txt(bool.toString())
  endElt()
}

inline fun IDoJsXml.o(
  k: CharSequence? = null,
  body: IDoJsXml.() -> Unit,
) {
  startElt("js:o")
  att("k", k)
  body()
  endElt()
}

inline fun IDoJsXml.a(
  k: CharSequence? = null,
  body: IDoJsXml.() -> Unit,
) {
  startElt("js:a")
  att("k", k)
  body()
  endElt()
}

inline fun IDoJsXml.call(
  func: CharSequence,
  body: IDoJsXml.() -> Unit,
) {
  startElt("js:call")
  att("f", func)
  body()
  endElt()
}

inline fun IDoJsXml.br(
  body: IDoJsXml.() -> Unit,
) {
  startElt("js:br")
  body()
  endElt()
}
inline fun IDoJsXml.expligne(
  body: IDoJsXml.() -> String,
) {
  startElt("js:br")
  // body runs before js:exp is opened, so any elements it writes land directly inside js:br, ahead
  // of the js:exp that holds its returned text.
  val l = body()
  startElt("js:exp")
  att("k", null)
  txt(l)
  endElt()
  endElt()
}

inline fun IDoJsXml.tplXhtml(
  meth: CharSequence? = null,
  body: IDoHtml.() -> Unit,
) {
  startElt("js:tpl")
  att("meth", meth)
  att("format", "xhtml")
  // The body renders XHTML into a separate buffer through DoHtmlToAppendable, and the collected
  // string is handed to directive as a DoFragment instead of going through txt.
  val l = StringBuilder()
  DoHtmlToAppendable(l).body()
  directive(DoFragment(l.toString()))
  endElt()
}

inline fun IDoJsXml.tpl(
  meth: CharSequence? = null,
  body: IDoJsXml.() -> String,
) {
  startElt("js:tpl")
  att("meth", meth)
  att("format", "text")
  directive(DoFragment(body()))
  endElt()
}

inline fun IDoJsXml.att(
    name:CharSequence,
    body: IDoJsXml.() -> Unit) {
  startElt("js:att")
  // This overload takes a lambda and writes a js:att element, with name as its attribute; the
  // two-argument att calls are the ones that set attributes.
  att("name", name)
  body()
  endElt()
}

inline fun IDoJsXml.ifInnerCond(
    body: DoJsXmlCond.() -> Unit) {
  // The body runs against a new DoJsXmlCond that wraps this builder.
  DoJsXmlCond(this).body()
}

inline fun DoJsXmlCond.okIfAnyNode(
    body : DoJsXmlIfAnyNode.() -> Unit) {
  DoJsXmlIfAnyNode(this).body()
}
