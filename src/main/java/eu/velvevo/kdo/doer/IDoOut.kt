/*
 * Declares how a generation picks its output: each as* method returns a writer for one format
 * (binary, text, JSON, XML, XSL, namespaced XML, HTML, JS), and the extension functions below
 * drive those writers as a nested DSL by wrapping start/end call pairs around a lambda. The JSON
 * helpers bracket objects and arrays, omit null members, and keyArr opens its array only once a
 * value arrives, through a delegating wrapper. The HTML helpers write common elements and
 * attributes right after startElt and before the body; section, article and incrLevel raise hLevel
 * around the body, so hx picks the heading rank from nesting depth.
 */
package eu.velvevo.kdo.doer

import com.velvevo.src.ISrcNode

import eu.velvevo.kdo.doout.IDoJsXml
import eu.velvevo.kdo.doout.IDoXsl

import java.io.Closeable
import java.io.OutputStream

import eu.velvevo.kdo.doout.DoHtmlCond
import eu.velvevo.kdo.doout.DoHtmlIf
import eu.velvevo.kdo.doout.DoHtmlIfAnyNode
import eu.velvevo.kdo.doout.DoHtmlIfDrawnContent
import eu.velvevo.kdo.doout.DoJsToAppendable
import eu.velvevo.kdo.doout.DoXmlCond
import eu.velvevo.kdo.doout.DoXmlIfAnyNode
import eu.velvevo.kdo.doout.DoXmlNsCond
import eu.velvevo.kdo.doout.DoXmlNsIfAnyNode
import eu.velvevo.kdo.doout.defaultHtmlDrawnElts
import java.nio.charset.Charset
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.intellij.lang.annotations.Language

/**
 * Interface permettant de choisir le résultat de production d'un Doer.
 * Fournit un Serializer de la classe voulue qui permet de sérialiser la sortie dans un flux.
 */
interface IDoOut : Closeable {
   fun asBinary(): OutputStream
   fun asText(): Appendable
   fun asJson(indent: Boolean = false): IDoJson
   fun asXml(indent: Boolean = false): IDoXml
   fun asXsl(indent: Boolean = false): IDoXsl
   fun asXmlNs(pullupNs: Boolean = false, indent: Boolean = false): IDoXmlNs
   /**
    * With the default polyglot = true, self-closing tags get the `<tag />` form described on
    * IDoHtml.isPolyglot.
    */
   fun asHtml(polyglot: Boolean = true, indent: Boolean = false): IDoHtml
   /**
    * Retourne un [IDoHtml] qui produit une page HTML.
    */
   fun asHtmlDoc(polyglot: Boolean = true, indent: Boolean = false): IDoHtml
   fun asJs(): IDoJs
   fun asJsXml(): IDoJsXml

   // Raccourci pour copier un ISrcNode déjà sérialisé
   fun fromSrc(from: ISrcNode)
}

/**
 * Anything body writes becomes the object's members. There is no try/finally, so if body throws,
 * endObj is skipped and the object stays open.
 */
inline fun IDoJson.obj(body: IDoJson.() -> Unit) {
  startObj()
  body(this)
  endObj()
}

/**
 * Same bracketing as obj: body's values become the array's elements, and endArr is skipped if body
 * throws.
 */
inline fun IDoJson.arr(body: IDoJson.() -> Unit) {
  startArr()
  body(this)
  endArr()
}

/**
 * The key is written only together with its value, so a null str omits the member entirely instead
 * of writing `null`.
 */
fun IDoJson.keyStr(key: CharSequence, str: CharSequence?) {
  if (str != null) this.key(key).str(str)
}

/**
 * A non-null value goes through any, so a List becomes an array and a Map an object; a null value
 * omits the key.
 */
fun IDoJson.keyAny(key: CharSequence, value: Any?) {
  if (value != null) this.key(key).any(value)
}

/**
 * Automatic json array in json obj member.
 * The array is opened on the first value written and closed at the end;
 * nothing is written when no value is given.
 * Usage :
 * ```
 * doJson.obj {
 *   keyArr("key2") {
 *     if (cond1) str("val2 a")
 *   }
 * }
 * //produces {"key2":["val2 a"]}
 * //or when no value produces {}
 * ```
 */
fun IDoJson.keyArr(key: CharSequence, cb: IDoJson.() -> Unit) {
  // Shared by closure between JsonArr.newVal and the final check, so the wrapper and this function
  // agree on whether the array was opened.
  var filled = false
  // Only calls that start a value open the array, and a nested startObj or startArr counts as one.
  // The value helpers (any, arr, obj, strTo) run their interface bodies here, so their values pass
  // through these calls; all other calls go straight to the wrapped writer.
  class JsonArr(val sub: IDoJson): IDoJson by sub {
    /**
     * The first value writes key then startArr, and later calls do nothing. For example, str("a")
     * then str("b") gives "key2":["a","b" before the closing endArr.
     */
    fun newVal() { // Check on any value
      if (!filled) {
        filled = true
        sub.key(key).startArr()
      }
    }
    override fun str(t: CharSequence) { newVal(); sub.str(t)  }
    override fun str(content: ((CharSequence)->Unit)->Unit) { newVal(); sub.str(content)  }
    override fun nul() { newVal(); sub.nul() }
    override fun num(n: Number) { newVal(); sub.num(n)  }
    override fun bool(v: Boolean) { newVal(); sub.bool(v)  }
    override fun startObj() { newVal(); sub.startObj() }
    override fun startArr() { newVal(); sub.startArr() }
    /**
     * Without these overrides, `by sub` would forward any/arr/obj/strTo straight to sub and bypass
     * newVal. The interface default bodies instead call str, num, startArr and the rest on this
     * wrapper.
     */
    override fun any(d: Any?) = super<IDoJson>.any(d)
    override fun arr(a: Array<out Any?>) = super<IDoJson>.arr(a)
    override fun arr(a: Collection<*>) = super<IDoJson>.arr(a)
    override fun obj(m: Map<*, *>) = super<IDoJson>.obj(m)
    override fun strTo(cb: (Appendable) -> Unit) = super<IDoJson>.strTo(cb)
  }
  // Wrapping this writer means that everything cb writes still reaches the same output.
  JsonArr(this).cb() // Sub delegation
  // endArr goes to the outer writer directly. When cb wrote no value, neither the key nor any
  // bracket was written.
  if (filled) endArr() // endArr if filled only.
}

//// JavaScript

inline fun IDoJs.js(s: CharSequence): IDoJs { this.exp(s); return this } // For fluent exp of one String

/**
 * Spreads into IDoJs.exp(first, vararg), which traces all the pieces inside one exp { } sequence,
 * and returns this so calls can chain.
 */
inline fun IDoJs.js(first:CharSequence, vararg s:CharSequence): IDoJs { this.exp(first, *s); return this } // For fluent exp of many Strings

/**
 * Same bracketing as obj, but the receiver stays IDoJs, so body can use exp, call or function
 * helpers inside the JSON object.
 */
inline fun IDoJs.objJs(body: IDoJs.() -> Unit) {
  startObj()
  body(this)
  endObj()
}

inline fun IDoJs.arrJs(body: IDoJs.() -> Unit) {
  startArr()
  body(this)
  endArr()
}

///// XML natif

inline fun IDoXml.elt(name:String, body: IDoXml.() -> Unit) {
  startElt(name)
  body(this)
  endElt()
}

/**
 * A null or empty name writes no wrapper element, so body's content goes straight into the current
 * element.
 */
inline fun IDoXml.eltOpt(name: String?, body: IDoXml.() -> Unit) {
  if (name?.isNotEmpty() == true) {
    startElt(name)
    body()
    endElt()
  } else body()
}

inline fun IDoXml.txt(vararg t: CharSequence) {
  t.forEach { txt(it)}
}

/**
 * The instruction text is sent as a directive, and IDoSerializer.directive does nothing by
 * default, so it appears only if the writer handles DoFragment directives.
 */
inline fun IDoXml.pi(target:String, content:String) = directive(DoFragment("<?$target $content?>"))

/**
 * For example, piXml("1.0", UTF_8) yields `<?xml version="1.0" encoding="UTF-8"?>`, while a null
 * encoding leaves out the encoding part.
 */
inline fun IDoXml.piXml(version: String?="1.0", encoding: Charset? = null) = pi("xml", "version=\"$version\"" + (if (encoding==null) "" else " encoding=\"${encoding.name()}\"") )


///// XML with namespace

inline fun IDoXmlNs.elt(name:String, body: IDoXmlNs.() -> Unit) {
  startElt(name)
  body(this)
  endElt()
}

inline fun IDoXmlNs.eltOpt(name: String?, body: IDoXmlNs.() -> Unit) {
  if (name?.isNotEmpty() == true) {
    startElt(name)
    body()
    endElt()
  } else body()
}

/**
 * The prefix is declared after startElt, so it is scoped to this element. For "a:item" the prefix
 * is "a"; a name without ':' uses the whole name as prefix, since substringBefore returns it
 * unchanged.
 */
inline fun IDoXmlNs.elt(name:String, ns:String, body: IDoXmlNs.() -> Unit) {
  startElt(name)
  ns(name.substringBefore(':'), ns)
  body(this)
  endElt()
}

/**
 * The prefix is declared on the current element, after the attribute, using the same
 * substringBefore rule as elt.
 */
fun IDoXmlNs.att(name:String, ns:String, value: CharSequence?) {
  att(name, value)
  ns(name.substringBefore(':'), ns)
}

inline fun IDoXmlNs.txt(vararg t: CharSequence) {
  t.forEach { txt(it)}
}

inline fun IDoXmlNs.pi(target:String, content:String) = directive(DoFragment("<?$target $content?>"))

inline fun IDoXmlNs.piXml(version: String?="1.0", encoding: Charset? = null) = pi("xml", "version=\"$version\"" + (if (encoding==null) "" else " encoding=\"${encoding.name()}\"") )


///// HTML

inline fun IDoHtml.elt(name:String, body: IDoHtml.() -> Unit) {
  startElt(name)
  body(this)
  endElt()
}

inline fun IDoHtml.html(lang: String? = null, body: IDoHtml.() -> Unit) {
  startElt("html")
  att("lang", lang)
  // In polyglot mode it adds xml:lang and the XHTML namespace, so the same markup also reads as
  // XML.
  if (isPolyglot) {
    att("xml:lang", lang)
    att("xmlns", "http://www.w3.org/1999/xhtml")
  }
  body(this)
  endElt()
}

inline fun IDoHtml.tag(name:String, classes:String?=null, id:String?=null, body: IDoHtml.() -> Unit) {
  startElt(name)
  att("class", classes)
  att("id", id)
  body(this)
  endElt()
}

inline fun IDoHtml.div(classes:String?=null, id:String?=null, body: IDoHtml.() -> Unit) {
  startElt("div")
  att("class", classes)
  att("id", id)
  body(this)
  endElt()
}

inline fun IDoHtml.span(classes:String?=null, id:String?=null, body: IDoHtml.() -> Unit) {
  startElt("span")
  att("class", classes)
  att("id", id)
  body(this)
  endElt()
}

inline fun IDoHtml.p(classes:String?=null, id:String?=null, body: IDoHtml.() -> Unit) {
  startElt("p")
  att("class", classes)
  att("id", id)
  body(this)
  endElt()
}

inline fun IDoHtml.txt(vararg t: CharSequence) {
  t.forEach { txt(it)}
}

/**
 * Raises hLevel only for the body, without writing any element. If body throws, the level is not
 * restored.
 */
inline fun IDoHtml.incrLevel(body: IDoHtml.() -> Unit) {
  hLevel++
  body(this)
  hLevel--
}

inline fun IDoHtml.hx(classes:String?=null, id:String?=null, body: IDoHtml.() -> Unit) {
  // HTML has only h1 to h6, so deeper levels are capped. For example, hLevel 8 writes h6 with
  // level="8", while hLevel 3 writes plain h3.
  startElt("h${hLevel.coerceAtMost(6)}")
  if (hLevel > 6)
    att("level", hLevel.toString())
  att("class", classes)
  att("id", id)
  body(this)
  endElt()
}

inline fun IDoHtml.section(classes:String?=null, id:String?=null, body: IDoHtml.() -> Unit) {
  // The level is raised before the body runs, so headings inside are one deeper. Inside a section
  // opened at hLevel 1, hx writes h2, and the level goes back to 1 after endElt.
  hLevel++
  startElt("section")
  att("class", classes)
  att("id", id)
  body(this)
  endElt()
  hLevel--
}

inline fun IDoHtml.article(classes:String?=null, id:String?=null, body: IDoHtml.() -> Unit) {
  // Same level handling as section, so an article's own headings sit one rank below the enclosing
  // content.
  hLevel++
  startElt("article")
  att("class", classes)
  att("id", id)
  body(this)
  endElt()
  hLevel--
}

fun IDoHtml.style(@Language("css") style: CharSequence) {
  startElt("style")
  txt(style)
  endElt()
}

/**
 * The cast selects the CharSequence overload; without it, this function would call itself.
 */
inline fun IDoHtml.style(@Language("css") style: String) = style(style as CharSequence)

fun IDoHtml.scriptSrc(src: CharSequence, defer: Boolean = false) {
  startElt("script")
  att("src", src)
  // defer is written as an attribute with no value, through the single-argument att.
  if (defer) att("defer")
  endElt()
}

inline fun IDoHtml.scriptSrc(src: String) {
  scriptSrc(src, false)
}

fun IDoHtml.scriptModuleSrc(src: CharSequence) {
  startElt("script")
  att("type", "module")
  att("src", src)
  endElt()
}


inline fun IDoHtml.scriptModuleSrc(src: String) = scriptModuleSrc(src as CharSequence)


fun IDoHtml.script(@Language("js") js: CharSequence) {
  startElt("script")
  txt(js)
  endElt()
}

inline fun IDoHtml.script(@Language("js") js: String) = script(js as CharSequence)


/**
 * The JS is built in a pooled StringBuilder by IDoHtml.txt(cb), which wraps it in
 * DoJsToAppendable, and is then written as one text node.
 */
fun IDoHtml.script(cb: IDoJs.() -> Unit) {
  startElt("script")
  txt { cb(DoJsToAppendable(it)) }
  endElt()
}

fun IDoHtml.scriptModule(@Language("js") js: CharSequence) {
  startElt("script")
  att("type", "module")
  txt(js)
  endElt()
}

inline fun IDoHtml.scriptModule(@Language("js") js: String) = scriptModule(js as CharSequence)


fun IDoHtml.scriptModule(cb: IDoJs.() -> Unit) {
  startElt("script")
  att("type", "module")
  txt { cb(DoJsToAppendable(it)) }
  endElt()
}

/**
 * The event name is prefixed to form the attribute name, so a_on("click", js) writes onclick.
 */
fun IDoHtml.a_on(event: String, @Language("js") js: CharSequence?) = att("on$event", js)

fun IDoHtml.a_on(event: String, @Language("js") js: String) = att("on$event", js)

fun IDoHtml.a_style(@Language("css") style: CharSequence?) = att("style", style)

fun IDoHtml.a_style(@Language("css") style: String?) = att("style", style)

fun IDoHtml.linkCss(href: String, body: (IDoHtml.()->Unit)? = null) {
  startElt("link")
  att("rel", "stylesheet")
  att("href", href)
  // body can add further attributes to the link before it is closed.
  body?.invoke(this)
  endElt()
}

fun IDoHtml.linkFavicon(href: String) {
  startElt("link")
  att("rel", "shortcut icon")
  att("type", "image/png")
  att("href", href)
  endElt()
}

fun IDoHtml.metaCharsetUTF8() {
  startElt("meta")
  att("charset", "UTF-8")
  endElt()
}

fun IDoHtml.metaViewport(initialScale: String = "1") {
  startElt("meta")
  att("name", "viewport")
  att("content", "width=device-width, initial-scale=$initialScale")
  endElt()
}

/**
 * Each call formats its own timestamp, so separate calls can write different values.
 */
fun IDoHtml.metaRevision(dt: OffsetDateTime = OffsetDateTime.now()) {
  startElt("meta")
  att("name", "revision")
  att("content", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(dt))
  endElt()
}

fun IDoHtml.metaRevisionSame(c: DoCtx, dt: OffsetDateTime? = null) {
  // When the generator is dynamic, nothing is written.
  if (!c.generator.isDynGen) {
    startElt("meta")
    att("name", "revision")
    class MetaRevision(val r:String)

    // Same revision value for the whole generation, kept in the context props
    att("content", c.props.getOrAdd { MetaRevision(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(dt ?: OffsetDateTime.now())) }.r)
    endElt()
  }
}

/////////////////// DoXml If

inline fun IDoXml.ifInnerCond(body: DoXmlCond.() -> Unit) = body(DoXmlCond(this))

/**
 * The body writes through a DoXmlIfAnyNode built over this condition with the two include flags.
 */
inline fun DoXmlCond.okIfAnyNode(includeAtt: Boolean = false, includeTxt: Boolean = true, body: IDoXml.() -> Unit) = body(DoXmlIfAnyNode(includeAtt, includeTxt, this))

/////////////////// DoXmlNs If

inline fun IDoXmlNs.ifInnerCond(body: DoXmlNsCond.() -> Unit) = body(DoXmlNsCond(this))

inline fun DoXmlNsCond.okIfAnyNode(includeAtt: Boolean = false, includeTxt: Boolean = true, body: IDoXmlNs.() -> Unit) = body(DoXmlNsIfAnyNode(includeAtt, includeTxt, this))


/////////////////// DoHtml If

inline fun IDoHtml.ifInnerCond(body: DoHtmlCond.() -> Unit) = body(DoHtmlCond(this))

inline fun DoHtmlCond.okIfAnyNode(body: IDoHtml.() -> Unit) = body(DoHtmlIfAnyNode(this))

/**
 * Each callback is optional and receives the list of open ancestor names. They are all handed to
 * DoHtmlIf, which the body writes through.
 */
fun DoHtmlCond.okIf(onStartElt:((ancestors:List<String>, name:String)->Boolean)?=null, onAtt:((ancestors:List<String>, name:String, value:CharSequence?)->Boolean)?=null, onTxt:((ancestors:List<String>, txt:CharSequence)->Boolean)?=null, body: IDoHtml.() -> Unit) = body(DoHtmlIf(this, onStartElt, onAtt, onTxt))

/**
 * htmlTags defaults to defaultHtmlDrawnElts and is passed to DoHtmlIfDrawnContent, which the body
 * writes through.
 */
inline fun DoHtmlCond.okIfDrawnContent(htmlTags: Set<String> = defaultHtmlDrawnElts, body: IDoHtml.() -> Unit) = body(DoHtmlIfDrawnContent(this, htmlTags))
