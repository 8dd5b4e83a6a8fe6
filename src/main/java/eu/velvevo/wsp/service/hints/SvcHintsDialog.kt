/*
 * Builds a hint list for one source node of a workspace when the BuildHints action runs, and sends
 * it back over HTTP. xExecuteDialog resolves the workspace from the dialog's param and checks the
 * BuildHints permission under enhanced security. It then looks up the node named by paramSrcRef
 * and asks SvcHints for hints in paramFamilies. Any failure other than a security error is logged
 * and kept in error rather than thrown. svcHintsSender then writes either a 500 built from error
 * or the hint list as UTF-8 JSON, so execution must finish before sending.
 */
package eu.velvevo.wsp.service.hints

import com.velvevo.m.bdp.item.IHWorkspace
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.ids.SrcFeatureIds

import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.security.ScSecurity
import eu.velvevo.commons.security.ScSecurityError
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.SvcDialogBase

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class SvcHintsDialog(pService: IService?) : SvcDialogBase(pService) {
  var paramSrcRef: String? = null
  var paramFamilies: Array<String>? = null

  var workspace: IHWorkspace? = null
    protected set
  var srcNode: ISrcNode? = null
    protected set
  var hintList: HintList? = null
  var error: ILogMsg? = null
    protected set

  override fun getDefaultCdAction(): String {
    return CDACTION_BuildHints
  }

  /**
   * An initializer declared in the exec frame takes precedence; otherwise the shared
   * svcHintsReader fills the params.
   */
  override fun getParamsInitializer(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any {
    return pDeclaredInExecFrame ?: svcHintsReader
  }

  /**
   * Same precedence as the params initializer, falling back to svcHintsSender.
   */
  override fun getDialogResult(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any {
    return pDeclaredInExecFrame ?: svcHintsSender
  }

  /**
   * The cast throws if the owning service is not a SvcHints.
   */
  val svc get() = fService as SvcHints

  @Throws(Exception::class)
  override fun xExecuteDialog(): IDialog {
    when (cdAction) {
      CDACTION_BuildHints -> {
        try {
          // Inits
          findWorkspace() // Initialise le Workspace
          if (ScSecurity.isEnhancedSecurity()) {
            workspace!!.checkPermission(SvcHints_Perms.BuildHints, null)
          }
          // srcNode is assigned before buildHints runs, so it stays set even when building the
          // hints fails.
          SrcFeatureIds.findNodeByRefUri(workspace!!.findNodeByUri(""), paramSrcRef).let { hostNode ->
            srcNode = hostNode
            hintList = svc.buildHints(workspace!!, hostNode, paramFamilies)
          }
        } catch (e: ScSecurityError) {
          // Security errors are rethrown so the catch-all below cannot turn them into a 500
          // response.
          throw e
        } catch (e: Exception) {
          // This also catches the unknown-workspace exception from findWorkspace; the dialog is
          // still returned so the sender can report the error.
          error = LogMgr.publishException(e, "Fail to get hints for srcRef : $paramSrcRef")
        }
        return this
      }
      else ->
        return super.xExecuteDialog()
    }
  }

  companion object {
    /**
     * cdAction pour la construction des hints.
     */
    const val CDACTION_BuildHints = "BuildHints"
  }

  /**
   * Recherche le workspace du document à éditer.
   */
  protected fun findWorkspace() {
    val vWspCode = param
    // The non-null assertion throws if the service has no repository for this dialog.
    workspace = svc.getRepository(this)!!.getWsp(vWspCode, true)
    if (workspace == null) {
      throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.")
    }
  }
}

val svcHintsSender = object : SenderHttpResponseBase() {
  @Throws(Exception::class)
  override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
    val vDialog = pDialog as SvcHintsDialog
    // S'il y a une exception
    if (vDialog.error != null) {
      // A stored error wins, and hintList is not read in that case.
      sendError500(vDialog.error!!, pResp)
    } else {
      val vCdAction = pDialog.cdAction
      // For any other action, nothing is written to the response body here.
      if (vCdAction == SvcHintsDialog.CDACTION_BuildHints) {
        pResp.contentType = "application/json; charset=UTF-8"
        getWriterUTF8(pResp).use { vWriter ->
          vDialog.hintList!!.publish(JsonSerial(vWriter))
        }
      }
    }
  }
}
