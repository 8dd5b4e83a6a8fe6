/*
 * Collects SAX parse warnings, errors and fatal errors as ValidXmlMsg entries without rethrowing,
 * tagging each with its severity and a location-prefixed description.
 */
package eu.velvevo.kdo.util

import eu.velvevo.commons.log.LogMgr
import com.thaiopensource.xml.sax.ErrorHandlerImpl
import org.xml.sax.SAXParseException

internal class RngGenErrorHandler: ErrorHandlerImpl() {
  /**
   * Insertion order is kept; ValidXmlMsg does not override equals, so repeated reports stay
   * separate entries.
   */
  val errors = LinkedHashSet<ValidXmlMsg>()

  override fun warning(e: SAXParseException) {
    // Desc reads like "[null : 12 - 5] message" when publicId is unset.
    errors.add(ValidXmlMsg(LogMgr.getMessage(e), EValidXmlMsgLevel.warning, "[${e.publicId} : ${e.lineNumber} - ${e.columnNumber}] ${e.message}"))
  }

  override fun error(e: SAXParseException) {
    errors.add(ValidXmlMsg(LogMgr.getMessage(e), EValidXmlMsgLevel.error, "[${e.publicId} : ${e.lineNumber} - ${e.columnNumber}] ${e.message}"))
  }

  override fun fatalError(e: SAXParseException) {
    errors.add(ValidXmlMsg(LogMgr.getMessage(e), EValidXmlMsgLevel.fatalError, "[${e.publicId} : ${e.lineNumber} - ${e.columnNumber}] ${e.message}"))
  }
}
