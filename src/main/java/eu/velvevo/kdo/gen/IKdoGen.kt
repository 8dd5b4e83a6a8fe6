/*
 * Describes a generator: its publication root, whether it is dynamic, an optional static view, and
 * its properties, read by key or iterated. The default logging methods send text and exceptions to
 * the shared LogMgr at a fixed level, and pass ready-made messages through as given.
 */
package eu.velvevo.kdo.gen

import com.velvevo.src.ISrcNode
import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.log.LogMgr.LogMsg

interface IKdoGen {
  val pubRoot: ISrcNode
  val isDynGen: Boolean
  val asStaticGen: IKdoStaticGen?

  fun getProperty(key: String): Any?
  fun parentGenDest(): ISrcNode?
  fun getProperties(): Iterator<MutableMap.MutableEntry<String, Any>>

  /**
   * Logs straight to LogMgr at Info; logWarning and logError do the same at Warning and Error
   * levels.
   */
  fun log(txt: String, vararg params: Any) {
    LogMgr.publishTrace(txt, ILogMsg.LogType.Info, *params)
  }
  fun log(e: Exception, txt: String, vararg params: Any) {
    // Exceptions are also logged at Info, through publishException rather than publishTrace.
    LogMgr.publishException(e, txt, ILogMsg.LogType.Info, *params)
  }
  /**
   * Neither message overload sets a level; the message goes to LogMgr as given.
   */
  fun log(msg: ILogMsg) {
    LogMgr.publishMessage(msg)
  }
  fun log(msg: LogMsg) {
    LogMgr.publishMessage(msg)
  }
  fun logWarning(txt: String, vararg params: Any) {
    LogMgr.publishTrace(txt, ILogMsg.LogType.Warning, *params)
  }
  fun logWarning(e: Exception, txt: String, vararg params: Any) {
    LogMgr.publishException(e, txt, ILogMsg.LogType.Warning, *params)
  }
  fun logError(txt: String, vararg params: Any) {
    LogMgr.publishTrace(txt, ILogMsg.LogType.Error, *params)
  }
  fun logError(e: Exception, txt: String, vararg params: Any) {
    LogMgr.publishException(e, txt, ILogMsg.LogType.Error, *params)
  }
  /**
   * Passes only the exception, with no text or log type.
   */
  fun logError(e: Exception) {
    LogMgr.publishException(e)
  }
}
