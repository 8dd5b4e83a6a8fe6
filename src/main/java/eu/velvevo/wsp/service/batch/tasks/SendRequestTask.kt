/*
 * Sends a content built in the batch context to an HTTP target through a remote-content service.
 * initTask reads the attributes and sets up the content provider, and run uses them: it resolves
 * the service, builds the target map, sends the content and records the HTTP status. The task
 * moves to Pending, then to Finished or Failed. buildRichStatus reports that status together with
 * the response code.
 */
package eu.velvevo.wsp.service.batch.tasks

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.stream.bytes.IByteStream
import eu.velvevo.commons.syntax.xml.IXmlWriter
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase
import eu.velvevo.core.service.batch.BatchContext
import eu.velvevo.core.service.batch.IBatchTask
import eu.velvevo.core.service.batch.SvcBatch
import eu.velvevo.core.service.batch.SvcBatchDialog
import eu.velvevo.core.service.batch.tasks.TaskBase
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent
import eu.velvevo.core.service.remotecontent.SendRequest
import eu.velvevo.wsp.service.batch.tasks.ctprv.ScarMakerContentProvider
import org.xml.sax.Attributes

/**
 * Sends a content to an HTTP target (@url, @method: POST by default) through the remote-content
 * service @svcRemoteContent ("remoteContent"). The content: a .scar made by ScarMakerContentProvider
 * (with a .wsporigin when @scarRootSrcUri is given).
 */
class SendRequestTask : TaskBase() {

  /** Makes the content sent. */
  interface IContentProvider {
    fun getContent(pBatchContext: BatchContext): IByteStream
  }

  private var url: String? = null
  private var method: String? = null
  private var svcRemoteContent = "remoteContent"
  var contentProvider: IContentProvider? = null
  private var respStatus = 0

  override fun initTask(pTaskDef: SvcBatch.TaskDef, pDialog: SvcBatchDialog, pAtts: Attributes): FragmentSaxHandlerBase {
    url = pAtts.getValue("url")
    method = pAtts.getValue("method")
    // The default service code is kept when the attribute is absent.
    pAtts.getValue("svcRemoteContent")?.let { svcRemoteContent = it }
    // Replaces any provider set earlier; to use another provider, set contentProvider after
    // initTask.
    contentProvider = ScarMakerContentProvider(pAtts.getValue("scarRootSrcUri"))
    fTaskDef = pTaskDef
    fInitDialog = pDialog
    return this
  }

  override fun run() {
    xSetStatus(IBatchTask.StatusTask.Pending)
    var endStatus = IBatchTask.StatusTask.Finished
    try {
      checkRestrictions()
      val svc = fBatchContext.universe.getService(svcRemoteContent) as? ISvcRemoteContent
        ?: throw LogMgr.newException("Svc remote content '$svcRemoteContent' not found")
      val target = HashMap<String, Any>()
      // The URL has its batch variables replaced; a null result fails the task with this message.
      target["url"] = replaceVars(url, fBatchContext) ?: throw LogMgr.newException("No url to send to")
      method?.let { target["method"] = it }
      val content = contentProvider!!.getContent(fBatchContext).transformAsBlob()
      respStatus = SendRequest(svc).send(target, content)
      // Statuses of 400 and above count as failures; for example, a 404 marks the task Failed, and
      // respStatus stays 404 for the rich status.
      if (respStatus >= 400) throw LogMgr.newException("HTTP status $respStatus from ${target["url"]}")
    } catch (e: Exception) {
      // Every exception, including the ones thrown above, marks the task Failed and keeps its
      // message; the message is logged only when batch-error tracing is on.
      endStatus = IBatchTask.StatusTask.Failed
      fErrorMsg = LogMgr.getMessage(e)
      if (sTraceBatchErrors.isEnabled) LogMgr.publishMessage(fErrorMsg)
    } finally {
      // Running in finally ensures the task never stays Pending.
      xSetStatus(endStatus)
    }
  }

  override fun buildRichStatus(pXmlWriter: IXmlWriter) {
    pXmlWriter.writeStartTag(fTaskDef.localName)
    pXmlWriter.writeAttribute("taskId", fId)
    pXmlWriter.writeAttribute("status", getStatus().name)
    // respStatus stays 0 until a send returns, so the attribute is left out when no response came
    // back.
    if (respStatus != 0) pXmlWriter.writeAttribute("respStatus", respStatus.toString())
    pXmlWriter.writeEndOpenTag()
    xWriteError(pXmlWriter)
    pXmlWriter.writeCloseTag(fTaskDef.localName)
  }
}
