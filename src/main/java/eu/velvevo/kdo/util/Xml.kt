/*
 * Turns loose XML text into a DOM fragment, builds short ids from an integer, and checks sources
 * against RELAX NG or XSD schemas. In both validators an error handler collects the messages
 * during validation. Only messages at or above minErrorLevel are kept, and they are thrown as
 * XmlStructInvalidException, joined by newlines. Any other failure is wrapped in ScException. The
 * Path form of validateRng opens the schema and calls the stream form, and the ISrcNode form of
 * validateXsd calls the stream form, which keeps compiled schemas in a file-level map keyed by
 * URL.
 */
package eu.velvevo.kdo.util

import com.velvevo.src.ISrcNode

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.util.coder.RandomUtils
import eu.velvevo.commons.util.lang.ScException
import com.thaiopensource.util.PropertyMapBuilder
import com.thaiopensource.validate.ValidateProperty
import com.thaiopensource.validate.ValidationDriver
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.src.impl.path.mini.PathMiniFactory
import eu.velvevo.xml.xalan.stree.StreeDOMBuilder

import java.io.InputStream
import java.io.StringReader
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path

import javax.xml.transform.stream.StreamSource
import javax.xml.validation.Schema
import javax.xml.validation.SchemaFactory

import org.w3c.dom.DocumentFragment
import org.xml.sax.InputSource

/**
 * Created on the first XSD validation; nothing here removes entries, so each schema URL is
 * compiled once.
 */
private var xsdSchemaValidatorsCache: MutableMap<URL, Schema>? = null

fun parseXmlFragmentToDom(xml: String, c: DoCtx): DocumentFragment? =
	try {
		// A made-up root lets text with several top-level nodes, or bare text, parse as one
		// document.
		val doc = StreeDOMBuilder.parseDocument(InputSource(StringReader("<root>$xml</root>")))
		val frag = doc.createDocumentFragment()
		val root = doc.documentElement
		// appendChild moves the node out of root, so firstChild moves forward on each pass; e.g.
		// "<a/>b" gives element a, then text b.
		var n = root.firstChild
		while (n != null) {
			frag.appendChild(n)
			n = root.firstChild
		}
		frag
	} catch (e: Exception) {
		// A parse failure is logged with its input and returned as null rather than thrown.
		c.generator.logWarning("Invalid xml: $xml")
		null
	}

/**
 * Digits are written least significant first: without a prefix the lowest digit comes from BASE52
 * and the rest from BASE62. With a prefix every digit uses BASE62; e.g. prefix "x" and number
 * BASE62.size+1 give x, BASE62[1], BASE62[1].
 */
fun StringBuilder.buildXmlId(prefix: String?, number: Int): StringBuilder {
	var n = number
	if (prefix.isNullOrEmpty()) {
		append(RandomUtils.BASE52[n % RandomUtils.BASE52.size])
		n /= RandomUtils.BASE52.size
	} else append(prefix)
	val base = RandomUtils.BASE62.size
	// Stops once the quotient hits zero, so number 0 with a prefix yields just the prefix.
	while (n != 0) {
		append(RandomUtils.BASE62[n % base])
		n /= base
	}
	return this
}

/**
 * Note the argument order is reversed relative to the extension.
 */
fun buildXmlId(number: Int, prefix: String? = null): StringBuilder = StringBuilder().buildXmlId(prefix, number)

fun validateRng(src: ISrcNode, rng: InputStream, minErrorLevel: EValidXmlMsgLevel = EValidXmlMsgLevel.error) {
	try {

		val propsBuilder = PropertyMapBuilder()
		// Read after validate to build the exception text.
		val validator = RngGenErrorHandler()
		ValidateProperty.ERROR_HANDLER.put(propsBuilder, validator)

		// new validation driver based on previous params
		val vDriver = ValidationDriver(propsBuilder.toPropertyMap())
		// load RNG schema
		if (!vDriver.loadSchema(InputSource(rng))) throw Exception("Load rng failed")
		// validate the source content if it exists
		if (src.contentStatus == ISrcNode.STATUS_FILE)
			// Sources without file content are skipped, so they pass without being checked.
			src.newInputStream(false).use { stream ->
				val inputSource = InputSource(stream)
				// Lets the parser report locations against the source URI.
				inputSource.publicId = src.srcUri
				// A failed run throws even if every message is below minErrorLevel, leaving empty
				// text.
				if (!vDriver.validate(inputSource)) throw XmlStructInvalidException(validator.errors.filter { it.level >= minErrorLevel }.joinToString("\n") { it.toString() })
			}
	} catch (e: XmlStructInvalidException) {
		// Rethrown as is, so the catch-all below does not wrap it.
		throw e
	} catch (e: Exception) {
		throw ScException("Validation RNG: " + LogMgr.getMessage(e))
	}
}


fun validateRng(src: ISrcNode, rng: Path, minErrorLevel: EValidXmlMsgLevel = EValidXmlMsgLevel.error) {

	// Checked first so that a missing file gives a clear message.
	if (!Files.isReadable(rng)) throw ScException("RNG not found: $rng")

	PathMiniFactory.newNodeFromNormalizedPath(rng, true).newInputStream(true).use { stream ->

		validateRng(src, stream, minErrorLevel)
	}
}

fun validateXsd(src: ISrcNode, rng: URL, minErrorLevel: EValidXmlMsgLevel = EValidXmlMsgLevel.error) {
	// As in validateRng, sources that are not files are not validated.
	if (src.contentStatus == ISrcNode.STATUS_FILE)
		src.newInputStream(false).use { stream ->
			validateXsd(stream, rng, minErrorLevel)
		}
}

fun validateXsd(src: InputStream, rng: URL, minErrorLevel: EValidXmlMsgLevel = EValidXmlMsgLevel.error) {
	try {
		if (xsdSchemaValidatorsCache == null) xsdSchemaValidatorsCache = HashMap<URL, Schema>()
		val cache = xsdSchemaValidatorsCache!!
		// Compiles only on a cache miss; later calls with an equal URL reuse the schema.
		val schema = cache.getOrPut(rng) { SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema").newSchema(rng) }
		val inputSource = InputSource(src)
		schema.newValidator().let { validator ->
			validator.errorHandler = XsdGenErrorHandler()
			// The handler records errors instead of throwing them, so all errors are reported
			// together.
			validator.validate(StreamSource(inputSource.byteStream))
			val errors = (validator.errorHandler as XsdGenErrorHandler).errors.filter { it.level >= minErrorLevel }
			if (errors.isNotEmpty()) throw XmlStructInvalidException(errors.joinToString("\n") { it.toString() })
		}
	} catch (e: XmlStructInvalidException) {
		throw e
	} catch (e: Exception) {
		throw ScException("Validation RNG: " + LogMgr.getMessage(e))
	}
}
