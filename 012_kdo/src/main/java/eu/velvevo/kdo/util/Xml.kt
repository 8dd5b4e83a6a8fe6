package eu.velvevo.kdo.util

import com.velvevo.src.ISrcNode
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.util.coder.RandomUtils
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.jing.util.PropertyMapBuilder
import eu.velvevo.jing.validate.ValidateProperty
import eu.velvevo.jing.validate.ValidationDriver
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
import org.w3c.dom.Document
import org.w3c.dom.DocumentFragment
import org.xml.sax.InputSource

/**
 * Wrapping in a single root lets text or several sibling elements parse as one document. On a
 * parse failure this logs a warning and returns null.
 */
fun parseXmlFragmentToDom(xml: String, c: DoCtx): DocumentFragment? {
  try {
    val doc: Document = StreeDOMBuilder.parseDocument(InputSource(StringReader("<root>${xml}</root>")))
    val frag = doc.createDocumentFragment()
    val root = doc.documentElement
    // appendChild moves the node out of root, so firstChild moves on to the next sibling each
    // pass.
    var n = root.firstChild
    while(n != null) {
      frag.appendChild(n)
      n = root.firstChild
    }
    return frag
  } catch(e: Exception) {
    c.generator.logWarning("Invalid xml: $xml")
    return null
  }
}

/**
 * Digits are written least significant first. Without a prefix the first digit comes from BASE52
 * and the rest from BASE62. For example, 100 gives BASE52[48] (100 % 52), then BASE62[1]. Zero
 * with a prefix gives only the prefix.
 */
fun buildXmlId(sb: StringBuilder, prefix : String?, number : Int) : StringBuilder {
  var number: Int = number
  if(prefix.isNullOrEmpty()) {
    sb.append(RandomUtils.BASE52[number % RandomUtils.BASE52.size])
    number /= RandomUtils.BASE52.size
  } else sb.append(prefix)
  val base = RandomUtils.BASE62.size
  while (number != 0) {
    sb.append(RandomUtils.BASE62[number % base])
    number /= base
  }
  return sb
}

fun buildXmlId(number: Int, prefix : String? = null): StringBuilder {
  return buildXmlId(StringBuilder(), prefix, number)
}

fun validateRng(src: ISrcNode, rng: java.io.InputStream, minErrorLevel: EValidXmlMsgLevel = EValidXmlMsgLevel.error) {
  try {
    val propsBuilder = PropertyMapBuilder()
    val validator = RngGenErrorHandler()
    ValidateProperty.ERROR_HANDLER.put(propsBuilder, validator)
    val vDriver = ValidationDriver(propsBuilder.propertyMap)
    if(!vDriver.loadSchema(InputSource(rng)))
      throw Exception("Load rng failed")
    // Content is validated only when contentStatus is 1; otherwise this returns without checking.
    if(src.contentStatus == 1) {
      src.newInputStream(false).use {
        val inputSource = InputSource(it)
        inputSource.publicId = src.srcUri
        if (!vDriver.validate(inputSource))
          throw XmlStructInvalidException(validator.errors.filter{it.level>=minErrorLevel}.joinToString("\n") { it.toString() })
      }
    }
  } catch(e : XmlStructInvalidException) {
    throw e
  } catch(e : Exception) {
    throw ScException("Validation RNG: ${LogMgr.getMessage(e).description}")
  }
}
fun validateRng(src: ISrcNode, rng: Path, minErrorLevel: EValidXmlMsgLevel = EValidXmlMsgLevel.error) {
  if(!Files.isReadable(rng)) throw ScException("RNG not found: $rng")
  PathMiniFactory.newNodeFromNormalizedPath(rng, true).newInputStream(true).use{
    validateRng(src, it, minErrorLevel)
  }
}
fun validateXsd(src: ISrcNode, rng: URL, minErrorLevel: EValidXmlMsgLevel = EValidXmlMsgLevel.error) {
  if(src.contentStatus == 1) {
    src.newInputStream(false).use {
      validateXsd(it, rng, minErrorLevel)
    }
  }
}
fun validateXsd(src: InputStream, rng: URL, minErrorLevel: EValidXmlMsgLevel = EValidXmlMsgLevel.error, xsdSchemaValidatorsCache: MutableMap<URL, Schema>? = null) {
  try {
    // A cached schema is reused for the same URL; without a cache it is compiled on every call.
    val schema = xsdSchemaValidatorsCache?.get(rng) ?: SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema").newSchema(rng)
    xsdSchemaValidatorsCache?.putIfAbsent(rng, schema)
    validateXsd(src, schema, minErrorLevel)
  } catch(e : XmlStructInvalidException) {
    throw e
  } catch(e : Exception) {
    throw ScException("Validation RNG: ${LogMgr.getMessage(e).description}")
  }
}
fun validateXsd(src: InputStream, rng: Schema, minErrorLevel: EValidXmlMsgLevel = EValidXmlMsgLevel.error) {
  val inputSource = InputSource(src)
    val validator = rng.newValidator()
    validator.errorHandler = XsdGenErrorHandler()
    validator.validate(StreamSource(inputSource.byteStream))
    val errorHandler = validator.errorHandler as XsdGenErrorHandler
  // Messages below minErrorLevel are dropped and do not cause a failure.
  val listeMsgToDisplay = errorHandler.errors.filter{it.level>=minErrorLevel}
  if(listeMsgToDisplay.isNotEmpty()) {
    throw XmlStructInvalidException(listeMsgToDisplay.joinToString("\n") { it.toString() })
  }
}
