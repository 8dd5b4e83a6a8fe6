/*
 * Batch task that commits or reverts the draft changes of one source item in a workspace. The task
 * must be set up by initTask before run is called. initTask stores the raw attributes. run
 * replaces variables, resolves the workspace and the item, and wraps the draft action in a
 * field-update session when the node offers one. It records Finished or Failed as the task status.
 * buildRichStatus reports the workspace and node that run resolved, so it shows fewer details
 * before run or after an early failure.
 */
package eu.velvevo.wsp.service.batch.tasks

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.drf.SrcFeatureDrf
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect
import com.velvevo.src.feature.ids.SrcFeatureIds
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.syntax.xml.IXmlWriter
import eu.velvevo.commons.util.lang.TunneledException
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase
import eu.velvevo.core.service.batch.IBatchTask
import eu.velvevo.core.service.batch.SvcBatch
import eu.velvevo.core.service.batch.SvcBatchDialog
import eu.velvevo.core.service.batch.tasks.TaskBase
import eu.velvevo.wsp.service.batch.BatchWspContext
import org.xml.sax.Attributes

/** Run a discard draft changes action or a commit draft changes action. */
class DrfStateTask : TaskBase() {

  /**
   * Holds the raw attribute values; variables in them are replaced only when run is called,
   * against the batch context.
   */
  private var wspCode: String? = null
  private var itemRefUri: String? = null
  /**
   * Filled in step by step during run, so both can still be null if resolution fails early;
   * buildRichStatus reads them with safe calls.
   */
  private var resolvedSrcNode: ISrcNode? = null
  private var resolvedWsp: IHWorkspace? = null
  private lateinit var doAct: EDrdoAct

  /** the enum for the "do" parameter */
  private enum class EDrdoAct {
    commit, revert
  }

  override fun initTask(pTaskDef: SvcBatch.TaskDef, pDialog: SvcBatchDialog, pAtts: Attributes): FragmentSaxHandlerBase {
    wspCode = pAtts.getValue(ATT_WSP_CODE)
    itemRefUri = pAtts.getValue(ATT_ITEM_REFURI)
    //if 'do' is missing, assume commit
    doAct = pAtts.getValue(ATT_DO)?.let { EDrdoAct.valueOf(it)} ?: EDrdoAct.commit
    fTaskDef = pTaskDef
    fInitDialog = pDialog
    return this
  }

  override fun run() {
    // The status is Pending while the task works, and the finally block always replaces it with
    // the final status.
    xSetStatus(IBatchTask.StatusTask.Pending)
    var endStatus: IBatchTask.StatusTask = IBatchTask.StatusTask.Finished
    try {
      checkRestrictions()

      // The context is cast to BatchWspContext; any failure here or during lookup is caught below
      // and marks the task Failed.
      val wspHdl = (fBatchContext as BatchWspContext).findWspHandler(replaceVars(wspCode, fBatchContext))
      resolvedWsp = wspHdl.wsp
      val nodeRefUri = (fBatchContext as BatchWspContext).findRootItemUri(replaceVars(itemRefUri, fBatchContext))

      // The workspace root is taken with an empty URI, and the item's reference URI is resolved
      // from that root.
      val srcNodeRoot = resolvedWsp!!.findNodeByUri("")
      resolvedSrcNode = SrcFeatureIds.findNodeByRefUri(srcNodeRoot, nodeRefUri)
      val nodeRootSrcImpl = resolvedSrcNode!!.findNodeByUri("")
      var updatesMgt = nodeRootSrcImpl.getAspect(IFieldsUpdaterAspect.TYPE)
      // If updates are already pending on the node, the task opens no update session of its own,
      // so it neither cancels nor ends that session.
      if (updatesMgt != null &&  updatesMgt.isUpdatesPending)
        updatesMgt = null
      updatesMgt?.startUpdateFields()
      try {
        when(doAct){
          EDrdoAct.commit -> SrcFeatureDrf.commitDraft(resolvedSrcNode)
          EDrdoAct.revert -> SrcFeatureDrf.revertDraft(resolvedSrcNode)
        }
      } catch(e : Throwable) {
        updatesMgt?.cancelUpdateFields()
        throw TunneledException.wrap(e)
      }
      updatesMgt?.endUpdateFields()
    } catch (e: Exception) {
      endStatus = IBatchTask.StatusTask.Failed
      fErrorMsg = LogMgr.getMessage(e)
      if (sTraceBatchErrors.isEnabled) LogMgr.publishMessage(fErrorMsg)
      return
    } finally {
      xSetStatus(endStatus)
    }
  }

  /**
   * The element takes its name from the task definition, and the srcNode and wsp attributes are
   * filled only once run has resolved them.
   */
  override fun buildRichStatus(pXmlWriter: IXmlWriter) {
    pXmlWriter.writeStartTag(fTaskDef.localName)
    pXmlWriter.writeAttribute("taskId", fId)
    pXmlWriter.writeAttribute("status", getStatus().name)
    pXmlWriter.writeAttribute("srcNode", resolvedSrcNode?.srcUri)
    pXmlWriter.writeAttribute("wsp", resolvedWsp?.hGetCodeWorkspace())
    pXmlWriter.writeEndOpenTag()
    xWriteError(pXmlWriter)
    pXmlWriter.writeCloseTag(fTaskDef.localName)
  }

  companion object {
    const val ATT_WSP_CODE = "wspCode"
    const val ATT_ITEM_REFURI = "itemUri"
    const val ATT_DO = "do"
  }
}
