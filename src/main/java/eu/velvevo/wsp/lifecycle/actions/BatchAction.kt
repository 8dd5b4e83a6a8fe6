/*
 * Runs a batch script as a workflow lifecycle action on the current workspace item. initFromXml
 * must run first: it reads the action's attributes, captures the batch child element as XML text,
 * and turns the callProps child into XON text. execAction then rebuilds a parameter map from that
 * text and from matching transition parameters. It parses the batch and runs it with the workspace
 * code and source URI set as variables. Any failure is logged, and the continueIfFailed flag then
 * decides the boolean that is returned.
 */
package eu.velvevo.wsp.lifecycle.actions

import com.velvevo.m.co.donnee.IDataResolver

import eu.velvevo.commons.initapp.SystemPropsParser
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.pools.PoolBuffers
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable
import eu.velvevo.commons.syntax.xon.XonParser
import eu.velvevo.commons.syntax.xon.XonSerializer
import eu.velvevo.commons.user.ThreadUser
import eu.velvevo.commons.util.lang.Options
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase
import eu.velvevo.commons.util.xml.FragmentSaxHandlerToXml
import eu.velvevo.commons.util.xml.IFragmentSaxHandler
import eu.velvevo.core.dialog.Context
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.service.batch.IBatchTask
import eu.velvevo.core.service.batch.SvcBatch
import eu.velvevo.wsp.item.IWspSrc
import eu.velvevo.wsp.lifecycle.LcActionBase
import eu.velvevo.wsp.lifecycle.context.ContextLcTransition

import java.io.StringReader
import java.util.HashMap
import java.util.regex.Pattern

import org.xml.sax.Attributes

class BatchAction : LcActionBase() {
  companion object {
    const val TAG_BATCH = "batch"
    const val TAG_CALLPROPS = "callProps"

    /** Code du service batch à utiliser */
    const val ATT_SVC_BATCH_CODE = "svcBatch"
    const val ATT_SVC_EXECFRAME = "execFrame"
    /** Valeurs acceptées: "true", "false" (false par défaut). Si le batch plante, continue quand même le traitement de workflow suivant */
    const val ATT_SVC_CONTINUEIFAILED = "continueIfFailed"

    /** Regex permettant de filtrer quels propriétés du props de la transition seront transmises au batch. Sans cette propriété les props ne seront pas transmis */
    const val ATT_ADD_TRANSITION_PARAMS_REGEXP = "addTransitionParamsRegexp"
  }

  /**
   * Holds the batch element as XML text; while it is null or empty, execAction runs nothing and
   * returns true.
   */
  private var batch: FragmentSaxHandlerToXml? = null
  /**
   * Name given to universe.getExecFrame for the batch dialog's context; the execFrame attribute
   * replaces it.
   */
  private var execFrame: String = "Api"
  private var continueIfFailed = false
  private var svcBatchCode = "batch"
  /**
   * XON text built in xEndElement from the callProps element and parsed again on every execAction
   * call.
   */
  private var callProps: String? = null
  /**
   * Compiled only when a callProps element is read, so without one no transition parameter is
   * copied.
   */
  private var addTransitionParamsRegexp: Pattern? = null

  /**
   * Returns true when there is no batch or when the task ends as Finished. An exception inside the
   * try, such as a missing service or any other task status, is logged with the item's URI and
   * then returns continueIfFailed.
   */
  override fun execAction(pDialog: IDialog): Boolean {
    val currentSrcNode = pDialog.getVar("itemSrcNode") as IWspSrc
    try {
      val wsp = currentSrcNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE)
      val lcCtx = pDialog.context.getAdapted(ContextLcTransition::class.java)
      var sendParams: MutableMap<Any, Any>? = null
      // sendParams stays null when no callProps was configured; the regex step below creates an
      // empty map if it needs one.
      callProps ?.let { sendParams = XonParser().parseValue(it) as MutableMap<Any, Any>? }
      SystemPropsParser.replaceProps(sendParams, lcCtx?.transitionParams)

      // A key is copied only if the whole key matches the regex (matches, not find). For example,
      // "wf.*" copies "wfUser" but not "myWf". A key that is not a CharSequence fails the cast and
      // lands in the catch.
      addTransitionParamsRegexp?.let { regExp ->
        lcCtx?.transitionParams?.let { propsTransition ->
          if (sendParams == null) sendParams = HashMap<Any,Any>()
          for (entry in propsTransition) {
            val matcher = regExp.matcher(entry.key as CharSequence)
            if (matcher.matches()) {
              sendParams?.put(entry.key, entry.value)
            }
          }
        }
      }

      val batchSb = batch?.stringBuilder
      if (batchSb != null && batchSb.isNotEmpty()) {
        // A service under svcBatchCode that is not a SvcBatch is treated the same as a missing
        // one.
        val svcBatch = pDialog.universe.getService(svcBatchCode)as? SvcBatch ?: throw LogMgr.newException("Svc batch '$svcBatchCode' not found")
        val batchDialog = svcBatch.newDialog()!!
        batchDialog.context = Context().apply {
          universe = pDialog.universe
          contextUser = ThreadUser.getUser()
          contextExecFrame = pDialog.universe.getExecFrame(execFrame)
        }

        val batchReader = StringReader(batch!!.stringBuilder.toString())
        val taskContext = svcBatch.createBatchContext().initContext(batchDialog).apply {
          setVariable("_CurrentWspCode", wsp.wspHandler, false)
          setVariable("_CurrentSrcUri", currentSrcNode.srcUri, false)
        }

        val batchTask = svcBatch.parseTask(batchDialog, batchReader).apply {
          context = taskContext
        }
        batchTask.run()
        // Renders the task's rich status into a pooled StringBuilder, which goes back to the pool
        // as its text is taken.
        val batchStatusMsg = XmlWriterAppendable(PoolBuffers.popStringBuilder()).also { wtask ->
          batchTask.buildRichStatus(wtask)
        }.let { PoolBuffers.getStringAndFreeStringBuilder(it.appendable as StringBuilder) }
        // Any status other than Finished becomes an exception that carries the status text, so it
        // follows the continueIfFailed path.
        if (batchTask.status != IBatchTask.StatusTask.Finished) {
          throw LogMgr.newException("Bad task status '${batchTask.status}': \n${batchStatusMsg}")
        }
      }
      return true
    } catch (e: Exception) {
      LogMgr.publishException(e, "Fail to run batch for refUri : ${currentSrcNode.srcUri}")
      return continueIfFailed
    }
  }

  override fun initFromXml(pParentHandler: IFragmentSaxHandler, pDataResolver: IDataResolver?, pAttributes: Attributes, pOwner: Any?){
    continueIfFailed = Options.isTrue(pAttributes.getValue(ATT_SVC_CONTINUEIFAILED))
    // Attributes that are absent leave the field defaults unchanged.
    pAttributes.getValue(ATT_SVC_BATCH_CODE)?.let { svcBatchCode = it }
    pAttributes.getValue(ATT_SVC_EXECFRAME)?.let { execFrame = it }

    // Child handler that reads the action's child elements through the parent's XML reader.
    object: FragmentSaxHandlerBase(pParentHandler.context){
      override fun xStartElement(pUri: String?, pLocalName: String?, pQName: String?, pAttrs: Attributes?): Boolean {
        when(pLocalName){
          // A second batch element reuses the handler created for the first.
          TAG_BATCH ->  (batch ?: FragmentSaxHandlerToXml().also { batch = it }).initSaxHandlerForChildren(fXMLReader)
          TAG_CALLPROPS -> {
            // The regex is read from the action element's attributes (pAttributes), not from the
            // callProps element's own pAttrs.
            pAttributes.getValue(ATT_ADD_TRANSITION_PARAMS_REGEXP)?.let { addTransitionParamsRegexp = Pattern.compile(it) }
            XonParser.XonSaxHandler().startObject(null).apply {
              initSaxHandlerForChildren(fXMLReader)
              // callPropsXon holds the map filled by the callProps children until xEndElement
              // serializes it into callProps and clears it.
              callPropsXon = (loadedObject as MutableMap<String, Any>)
            }
          }
        }
        return false
      }

      override fun xEndElement(pNamespaceURI: String?, pLocalName: String?, pQName: String?) {
        when(pLocalName){
          TAG_CALLPROPS -> {
            val vSb = PoolBuffers.popStringBuilder()
            val vXonSerializer = XonSerializer(vSb)
            vXonSerializer.valObject(callPropsXon)
            callProps = PoolBuffers.getStringAndFreeStringBuilder(vSb)
            callPropsXon = null
          }
        }
        super.xEndElement(pNamespaceURI, pLocalName, pQName)
      }
    }.initSaxHandlerForChildren(pParentHandler.xmlReader)
  }

  private var callPropsXon: MutableMap<String, Any>? = null
}
