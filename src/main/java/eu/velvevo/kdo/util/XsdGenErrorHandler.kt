/*
 * Records each SAX validation report as a ValidXmlMsg marked warning, error or fatalError. Each
 * message is prefixed with the public id, line and column. Nothing is thrown, so the caller reads
 * the set afterwards and filters it by level.
 */
package eu.velvevo.kdo.util

import eu.velvevo.commons.log.LogMgr

import java.util.LinkedHashSet

import org.xml.sax.ErrorHandler
import org.xml.sax.SAXParseException

internal class XsdGenErrorHandler : ErrorHandler {

	val errors = LinkedHashSet<ValidXmlMsg>()

	override fun warning(e: SAXParseException) {
		errors.add(ValidXmlMsg(LogMgr.getMessage(e), EValidXmlMsgLevel.warning, "[" + e.publicId + " : " + e.lineNumber + " - " + e.columnNumber + "] " + e.message))
	}

	override fun error(e: SAXParseException) {
		errors.add(ValidXmlMsg(LogMgr.getMessage(e), EValidXmlMsgLevel.error, "[" + e.publicId + " : " + e.lineNumber + " - " + e.columnNumber + "] " + e.message))
	}

	override fun fatalError(e: SAXParseException) {
		errors.add(ValidXmlMsg(LogMgr.getMessage(e), EValidXmlMsgLevel.fatalError, "[" + e.publicId + " : " + e.lineNumber + " - " + e.columnNumber + "] " + e.message))
	}
}
