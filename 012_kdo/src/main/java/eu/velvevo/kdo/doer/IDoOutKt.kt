package eu.velvevo.kdo.doer

import eu.velvevo.kdo.doout.DoHtmlCond
import eu.velvevo.kdo.doout.DoHtmlIf
import eu.velvevo.kdo.doout.DoHtmlIfAnyNode
import eu.velvevo.kdo.doout.DoHtmlIfDrawnContent
import eu.velvevo.kdo.doout.DoXmlCond
import eu.velvevo.kdo.doout.DoXmlIfAnyNode
import eu.velvevo.kdo.doout.defaultHtmlDrawnElts

import java.nio.charset.Charset

import org.intellij.lang.annotations.Language

const val DIRECTIVE_IS_NOT_EMPTY = "notEmpty"

inline fun IDoJson.obj(body: IDoJson.() -> Unit) {
  startObj()
  body()
  endObj()
}

inline fun IDoJson.arr(body: IDoJson.() -> Unit) {
  startArr()
  body()
  endArr()
}

fun IDoJson.keyStr(key: CharSequence, str: CharSequence?) {
  // A null value writes neither the key nor a value.
  if (str != null) key(key).str(str)
}

fun IDoJson.keyAny(key: CharSequence, value: Any?) {
  if (value != null) key(key).any(value)
}

// The array under the key is only opened on the first value, so an empty array writes nothing.
fun IDoJson.keyArr(key: CharSequence, cb: IDoJson.() -> Unit) {
  // Captured by the local class below, so the array is known to be open once any value has been
  // written through it.
  var filled = false
  class JsonArr(val sub:IDoJson) : IDoJson {
    override fun str(t: CharSequence) { newVal(); sub.str(t) }
    override fun str(content: ((CharSequence) -> Unit) -> Unit) { newVal(); sub.str(content) }
    override fun nul() { newVal(); sub.nul() }
    override fun num(n: Number) { newVal(); sub.num(n) }
    override fun bool(v: Boolean) { newVal(); sub.bool(v) }
    override fun startObj() { newVal(); sub.startObj() }
    override fun startArr() { newVal(); sub.startArr() }
    /**
     * The first value writes the key and opens the array before itself. Later values only pass
     * through.
     */
    fun newVal() {
      if (!filled) {
        filled = true
        sub.key(key).startArr()
      }
    }
    // Délégation directe au reste
    override fun key(k: CharSequence) = sub.key(k)
    override fun any(d: Any?) = sub.any(d)
    override fun directive(command: Any) = sub.directive(command)
    override fun <T> inSerializer(cb: Any?.() -> T): T = sub.inSerializer(cb)
    override fun close() = sub.close()
    override fun arr(a: Array<Any?>): Unit = sub.arr(a)
    override fun arr(a: Collection<Any?>): Unit = sub.arr(a)
    override fun obj(m: Map<Any?, Any?>): Unit = sub.obj(m)
    override fun endArr() = sub.endArr()
    override fun endObj() = sub.endObj()
  }
  // The array is closed only if a value opened it. An empty callback leaves no key and no
  // brackets.
  JsonArr(this).apply(cb)
  if (filled) endArr()
}

inline fun IDoJs.objJs(body: IDoJs.() -> Unit) {
  startObj()
  body()
  endObj()
}

inline fun IDoJs.arrJs(body: IDoJs.() -> Unit) {
  startArr()
  body()
  endArr()
}

inline fun IDoXml.elt(name: String, body: IDoXml.() -> Unit) {
  startElt(name)
  body()
  endElt()
}

inline fun IDoXml.pi(target: String, content: String) {
  directive(DoFragment("<?$target $content?>"))
}

inline fun IDoXml.piXml(version: String? = "1.0", encoding: Charset? = null) {
  // Charset.name() gives the canonical name. For example, UTF_8 yields <?xml version="1.0"
  // encoding="UTF-8"?>.
  directive(DoFragment("<?xml version=\"$version\"${encoding?.let { " encoding=\"${it.name()}\"" }?:""}?>"))
}

inline fun IDoXmlNs.elt(name: String, body: IDoXmlNs.() -> Unit) {
  startElt(name)
  body()
  endElt()
}

inline fun IDoXmlNs.pi(target: String, content: String) {
  directive(DoFragment("<?$target $content?>"))
}

inline fun IDoXmlNs.piXml(version: String? = "1.0", encoding: Charset? = null) {
  directive(DoFragment("<?xml version=\"$version\"${encoding?.let { " encoding=\"${it.name()}\"" }?:""}?>"))
}

inline fun IDoXmlNs.elt(name: String, ns: String, body: IDoXmlNs.() -> Unit) {
  startElt(name)
  // substringBefore returns the whole name when there is no colon. "svg:rect" declares prefix
  // "svg", while "rect" declares prefix "rect".
  val prefix = name.substringBefore(':')
  ns(prefix, ns)
  body()
  endElt()
}

fun IDoXmlNs.att(name: String, ns: String, value: CharSequence?) {
  att(name, value)
  // The namespace is declared after the attribute, using the prefix of the attribute name.
  val prefix = name.substringBefore(':')
  ns(prefix, ns)
}

inline fun IDoHtml.elt(name: String, body: IDoHtml.() -> Unit) {
  startElt(name)
  body()
  endElt()
}

inline fun IDoHtml.html(lang: String? = null, body: IDoHtml.() -> Unit) {
  elt("html") {
    att("lang", lang)
    // Polyglot output must also parse as XML, so it repeats the language as xml:lang and declares
    // the XHTML namespace.
    if (this.isPolyglot) {
      att("xml:lang", lang)
      att("xmlns", "http://www.w3.org/1999/xhtml")
    }
    body()
  }
}

inline fun IDoHtml.tag(name: String, classes: String? = null, id: String? = null, body: IDoHtml.() -> Unit) {
  elt(name) {
    att("class", classes)
    att("id", id)
    body()
  }
}

inline fun IDoHtml.div(classes: String? = null, id: String? = null, body: IDoHtml.() -> Unit) {
  elt("div") {
    att("class", classes)
    att("id", id)
    body()
  }
}

inline fun IDoHtml.span(classes: String? = null, id: String? = null, body: IDoHtml.() -> Unit) {
  elt("span") {
    att("class", classes)
    att("id", id)
    body()
  }
}

inline fun IDoHtml.p(classes: String? = null, id: String? = null, body: IDoHtml.() -> Unit) {
  elt("p") {
    att("class", classes)
    att("id", id)
    body()
  }
}

/**
 * The level is lowered again only after body returns, so headings drawn inside body are one level
 * deeper.
 */
inline fun IDoHtml.incrLevel(body: IDoHtml.() -> Unit) {
  hLevel++
  body()
  hLevel--
}

inline fun IDoHtml.hx(classes: String? = null, id: String? = null, body: IDoHtml.() -> Unit) {
  // HTML has only h1 to h6, so deeper levels reuse h6 and keep the real depth in a "level"
  // attribute. For example, hLevel 8 gives <h6 level="8">.
  elt("h${hLevel.coerceAtMost(6)}") {
    if (hLevel > 6) att("level", hLevel.toString())
    att("class", classes)
    att("id", id)
    body()
  }
}

inline fun IDoHtml.section(classes: String? = null, id: String? = null, body: IDoHtml.() -> Unit) {
  // The level is raised around the element, so an hx inside a section nested in a level 2 context
  // renders as h3.
  incrLevel {
    elt("section") {
      att("class", classes)
      att("id", id)
      body()
    }
  }
}


inline fun IDoHtml.article(classes: String? = null, id: String? = null, body: IDoHtml.() -> Unit) {
  incrLevel {
    elt("article") {
      att("class", classes)
      att("id", id)
      body()
    }
  }
}

fun IDoHtml.style(@Language("css") style: String) {
  elt("style") {
    txt(style)
  }
}

fun IDoHtml.scriptSrc(src: String) {
  elt("script") {
    att("src", src)
  }
}

fun IDoHtml.scriptModuleSrc(src: String) {
  elt("script") {
    att("type", "module")
    att("src", src)
  }
}

fun IDoHtml.script(@Language("js") js: String) {
  elt("script") {
    txt(js)
  }
}

fun IDoHtml.scriptModule(@Language("js") js: String) {
  elt("script") {
    att("type", "module")
    txt(js)
  }
}


fun IDoHtml.a_on(event: String, @Language("js") js: String?) {
  // The event name is prefixed as is, so "click" becomes the attribute "onclick".
  att("on$event", js)
}

fun IDoHtml.a_style(@Language("css") style: String?) {
  att("style", style)
}

fun IDoHtml.linkCss(href: String, body: (IDoHtml.() -> Unit)? = null) {
  elt("link") {
    att("rel", "stylesheet")
    att("href", href)
    // The optional body can add further attributes to the link element.
    if (body != null) body()
  }
}

fun IDoHtml.linkFavicon(href: String) {
  elt("link") {
    att("rel", "shortcut icon")
    att("type","image/png")
    att("href", href)
  }
}

fun IDoHtml.metaCharsetUTF8() {
  elt("meta") {
    att("charset", "UTF-8")
  }
}

fun IDoHtml.metaViewport(initialScale: String = "1") {
  elt("meta") {
    att("name", "viewport")
    att("content", "width=device-width, initial-scale=$initialScale")
  }
}

inline fun IDoHtml.ifInnerCond(body: DoHtmlCond.() -> Unit) {
  DoHtmlCond(this).body()
}

inline fun DoHtmlCond.okIfAnyNode(body: IDoHtml.() -> Unit) {
  DoHtmlIfAnyNode(this).body()
}

fun DoHtmlCond.okIf(onStartElt: ((MutableList<String>,name: String) -> Boolean)? = null,
                    onAtt: ((MutableList<String>,name: String, value: CharSequence) -> Boolean)? = null,
                    onTxt: ((MutableList<String>, CharSequence) -> Boolean)? = null,
                    body: IDoHtml.() -> Unit) {
  DoHtmlIf(this, onStartElt, onAtt, onTxt).body()
}

inline fun DoHtmlCond.okIfDrawnContent(htmlTags: Set<String> = defaultHtmlDrawnElts, body: IDoHtml.() -> Unit) {
  DoHtmlIfDrawnContent(this, htmlTags).body()
}

inline fun IDoXml.ifInnerCond(body: DoXmlCond.() -> Unit) {
  DoXmlCond(this).body()
}

inline fun DoXmlCond.okIfAnyNode(includeAtt: Boolean = false, includeTxt: Boolean = true, body: IDoXml.() -> Unit) {
  DoXmlIfAnyNode(includeAtt, includeTxt, this).body()
}
