/*
 * Serves counter queries over HTTP in three stages. The reader copies request parameters into the
 * dialog's fields. xExecuteDialog checks read permission on the workspace root. The sender then
 * uses those fields to answer in JSON. GetCounters streams the counters of a source ref, and
 * FindSrc returns the source uri holding a given number.
 */
package eu.velvevo.wsp.wspsvc.counter

import com.velvevo.src.Node_Perms
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.dialog.SafeCdAction
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.SvcDialogBase
import eu.velvevo.wsp.wspsvc.counter.WspSvcCounterDialog.Companion.CDACTION_FindSrc
import eu.velvevo.wsp.wspsvc.counter.WspSvcCounterDialog.Companion.CDACTION_GetCounters
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class WspSvcCounterDialog(pService: IService) : SvcDialogBase(pService) {
  companion object {
    /**
     * Each action gets its own parameters from the reader and its own reply from the sender.
     */
    @SafeCdAction const val CDACTION_GetCounters = "GetCounters"
    @SafeCdAction const val CDACTION_FindSrc = "FindSrc"
  }

  var paramSrcRef: String? = null
  var paramNumber: Int? = null
  var paramChainId: String? = null
  override fun getDefaultCdAction() = CDACTION_GetCounters
  override fun getParamsInitializer(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?) = pDeclaredInExecFrame ?: svcCountersReader
  override fun getDialogResult(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?) = pDeclaredInExecFrame ?: svcCountersSender
  val svc get() = fService as WspSvcCounter
  override fun xExecuteDialog(): IDialog {
    // Both counter actions stop here after the permission check; any other action goes to the base
    // class.
    when(cdAction) {
      CDACTION_GetCounters, CDACTION_FindSrc -> {
        // On vérifie ici la permission READ sur le noeud racine du workspace.
        val wsp = svc.workspace
        wsp.checkPermission(Node_Perms.read_node, wsp.findNodeByUri(""))
        return this
      }
      else -> return super.xExecuteDialog()
    }
  }
}

val svcCountersReader = object : ReaderParamsBase() {
  override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {
    val vDialog = pDialog as WspSvcCounterDialog
    when(vDialog.cdAction) {
      CDACTION_GetCounters -> vDialog.paramSrcRef = pRequest.getParameter("srcRef")
      CDACTION_FindSrc -> {
        vDialog.paramChainId = pRequest.getParameter("chainId")
        // A missing or non-integer number, such as "abc", leaves paramNumber null, and the sender
        // answers that with 400.
        vDialog.paramNumber = pRequest.getParameter("number")?.toIntOrNull()
      }
    }
  }
}

val svcCountersSender = object : SenderHttpResponseBase() {
  override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
    val vDialog = pDialog as WspSvcCounterDialog

    // There is no else branch, so other actions get no reply from this sender.
    when(vDialog.cdAction) {
      CDACTION_GetCounters -> {
        val srcRef = vDialog.paramSrcRef
        // A request without srcRef gets 400 and no body.
        if (srcRef == null) {
          sendSimpleStatus(HttpServletResponse.SC_BAD_REQUEST, pResp)
        } else {
          pResp.contentType = "application/json; charset=UTF-8"
          // The service writes the counters straight into the response through the JSON
          // serializer.
          getWriterUTF8(pResp)!!.use { vWriter ->
            vDialog.svc.countersForSrc(srcRef, JsonSerial(vWriter))
          }
        }
      }
      CDACTION_FindSrc -> {
        val number = vDialog.paramNumber
        if(number == null) {
          sendSimpleStatus(HttpServletResponse.SC_BAD_REQUEST, pResp)
        }else {
          // chainId may be null and is passed to findCounter unchanged.
          vDialog.svc.findCounter(number, vDialog.paramChainId)?.let { srcUri ->
            pResp.contentType = "application/json; charset=UTF-8"
            getWriterUTF8(pResp)!!.use { vWriter ->
              JsonSerial(vWriter).obj{ k("srcUri").str(srcUri) }
            }
          } ?: run {
            // If no source holds the number, the reply is 204 with no body.
            sendSimpleStatus(HttpServletResponse.SC_NO_CONTENT, pResp)
          }
        }
      }
    }

  }
}
