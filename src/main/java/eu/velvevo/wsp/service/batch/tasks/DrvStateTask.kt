/*
 * Batch task that either deletes the overriding content of a source item or marks its override as
 * done. It has the same life cycle as the draft task. initTask stores the attributes and the
 * required target state. run resolves the workspace and the item through BatchWspContext, then
 * runs the chosen action inside an optional field-update session, which is cancelled on failure
 * and ended on success. The resulting Finished or Failed status, any error, and the resolved node
 * and workspace are written by buildRichStatus.
 */
package eu.velvevo.wsp.service.batch.tasks

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.drv.SrcFeatureDrv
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

/** Delete override content or mark override as ok. */
class DrvStateTask : TaskBase() {

  /**
   * Raw attribute values; they are resolved against the batch context only during run.
   */
  private var wspCode: String? = null
  private var itemRefUri: String? = null
  /**
   * Set as run moves forward; they stay null when an earlier step fails, which buildRichStatus
   * allows for.
   */
  private var resolvedSrcNode: ISrcNode? = null
  private var resolvedWsp: IHWorkspace? = null
  private lateinit var fTargetState: DrvActionStates

  /** The enum to know what to do */
  private enum class DrvActionStates {
    deleteDrvOverride, markOverrideDone
  }

  override fun initTask(pTaskDef: SvcBatch.TaskDef, pDialog: SvcBatchDialog, pAtts: Attributes): FragmentSaxHandlerBase {
    wspCode = pAtts.getValue(ATT_WSP_CODE)
    itemRefUri = pAtts.getValue(ATT_ITEM_REFURI)
    // There is no default here: the targetState attribute must name one of the two enum values
    // exactly, otherwise setup throws.
    fTargetState = DrvActionStates.valueOf(pAtts.getValue(ATT_TARGET_STATE))
    fTaskDef = pTaskDef
    fInitDialog = pDialog
    return this
  }

  override fun run() {
    // Pending marks work in progress; finally always writes the final status over it.
    xSetStatus(IBatchTask.StatusTask.Pending)
    var endStatus: IBatchTask.StatusTask = IBatchTask.StatusTask.Finished
    try {
      checkRestrictions()

      // Assumes the batch context is a BatchWspContext. A failed cast or lookup ends up in the
      // catch below as Failed.
      val wspHdl = (fBatchContext as BatchWspContext).findWspHandler(replaceVars(wspCode, fBatchContext))
      resolvedWsp = wspHdl.wsp
      val nodeRefUri = (fBatchContext as BatchWspContext).findRootItemUri(replaceVars(itemRefUri, fBatchContext))

      // Resolution happens in two steps: first the workspace root through an empty URI, then the
      // item's reference URI from that root.
      val srcNodeRoot = resolvedWsp!!.findNodeByUri("")
      resolvedSrcNode = SrcFeatureIds.findNodeByRefUri(srcNodeRoot, nodeRefUri)
      val nodeRootSrcImpl = resolvedSrcNode!!.findNodeByUri("")
      var updatesMgt = nodeRootSrcImpl.getAspect(IFieldsUpdaterAspect.TYPE)
      // When field updates are already pending, updatesMgt is cleared, so this task leaves that
      // session as it is instead of starting or ending one.
      if (updatesMgt != null && updatesMgt.isUpdatesPending)
        updatesMgt = null
      updatesMgt?.startUpdateFields()
      try {
        when(fTargetState) {
          DrvActionStates.markOverrideDone -> SrcFeatureDrv.markOverrideDone(resolvedSrcNode)
          DrvActionStates.deleteDrvOverride -> SrcFeatureDrv.deleteOverridenContent(resolvedSrcNode)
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
   * The element name comes from the task definition. srcNode and wsp are filled only after run has
   * resolved them.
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
    const val ATT_TARGET_STATE = "targetState"
  }
}
