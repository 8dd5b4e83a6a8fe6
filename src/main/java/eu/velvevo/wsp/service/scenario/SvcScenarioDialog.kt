/*
 * Serves scenario requests in three steps: svcScenarioReader copies request parameters into the
 * dialog, xExecuteDialog checks a permission and calls the SvcScenario service, and
 * svcScenarioSender writes the answer. That answer is either the JSON state of the stored
 * BuildingScenario or, for GetData, the raw content of a UI data node.
 */
package eu.velvevo.wsp.service.scenario

import eu.velvevo.commons.mime.MimeMgr
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.util.coder.ObjectConverter
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.dialog.SafeCdAction
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import eu.velvevo.core.service.SvcDialogBase
import eu.velvevo.core.webdav.HttpRespGet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

open class SvcScenarioDialog(pService: SvcScenario): SvcDialogBase(pService) {

	companion object {
		/**
		 * DeployScenario is also the default action; only GetData is marked with SafeCdAction.
		 */
		const val CDACTION_DeployScenario = "DeployScenario"
		const val CDACTION_SetUserResponse = "SetUserResponse"
		const val CDACTION_Abort = "Abort"
		@SafeCdAction
		const val CDACTION_GetData = "GetData"
	}

	override fun getDefaultCdAction() = CDACTION_DeployScenario

	//--------------------------------------------------------------------------
	//------- Paramètre du service

	var paramUserResp: Map<String, Any?>? = null

	/**
	 * Read from mvccResp for SetUserResponse and Abort; stays 0 for other actions.
	 */
	var paramMvccResp: Int = 0

	/**
	 * Left null by Abort and GetData, so for Abort the sender answers 204 No Content.
	 */
	var buildingScenario: BuildingScenario? = null
		protected set

	/**
	 * A reader declared in the exec frame wins over svcScenarioReader; the same rule holds for the
	 * sender below.
	 */
	override fun getParamsInitializer(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any = pDeclaredInExecFrame ?: svcScenarioReader

	override fun getDialogResult(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any = pDeclaredInExecFrame ?: svcScenarioSender

	val svc: SvcScenario
		get() = fService as SvcScenario

	//-----------------------------------------------------------------
	//------- Dispatcheur

	@Throws(Exception::class)
	override fun xExecuteDialog(): IDialog {
		// 1/ CDACTION LE CHOIX SE FAIT SUR L'EVENTUEL CDACTION
		return when(getCdAction()) {
			// Every action checks a permission before touching the service; Abort reuses the
			// DeployScenario permission.
			CDACTION_DeployScenario -> {
				getUniverse().checkPermission(SvcScenario_Perms.DeployScenario)
				buildingScenario = svc.buildScenario(true, true)
				this
			}
			CDACTION_SetUserResponse -> {
				getUniverse().checkPermission(SvcScenario_Perms.DeployScenario)
				buildingScenario = svc.setUserResponse(paramUserResp, paramMvccResp)
				this
			}
			CDACTION_Abort -> {
				getUniverse().checkPermission(SvcScenario_Perms.DeployScenario)
				svc.abort(paramMvccResp)
				this
			}
			CDACTION_GetData -> {
				getUniverse().checkPermission(SvcScenario_Perms.GetData)
				this
			}
			else ->
				super.xExecuteDialog()
		}
	}

}

val svcScenarioReader = object : ReaderParamsBase() {
    override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {
        (pDialog as SvcScenarioDialog).apply {
            // Matches the same literals as the action constants; other actions read no parameters.
            when (cdAction) {
                "SetUserResponse" -> {
                    // The parsed value must be a map, or the cast throws.
                    paramUserResp = CdmObjectBuilder.parseCdmOrJson(pRequest.getParameter("userResp")) as Map<String, Any?>
                    paramMvccResp = ObjectConverter.getInt(pRequest.getParameter("mvccResp"))
                }
                "Abort" -> {
                    paramMvccResp = ObjectConverter.getInt(pRequest.getParameter("mvccResp"))
                }
            }
        }
    }
}

val svcScenarioSender = object : SenderHttpResponseBase() {
    override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
        pDialog as SvcScenarioDialog
        if(pDialog.cdAction=="GetData") {
            // The dialog param names the entry; an unknown name and an empty node both give 204 No
            // Content.
            val node = pDialog.svc.currentScenario.uiDatas.get(pDialog.param)
            if(node!=null) {
                val size = node.contentSize
                if(size==0L) pResp.status=HttpServletResponse.SC_NO_CONTENT
                else {
                    HttpRespGet().also {
                        it.length = size
                        it.lastModifDate = node.lastModif
                        // Without a stored content type, the type is guessed from the node's
                        // source URI.
                        it.contentType = node.contentType ?: MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(node.srcUri)
                        it.inputStream = node.newInputStream(false)
                    }.sendDialogResult(pDialog, pReq, pResp)
                }
            } else {
                pResp.status=HttpServletResponse.SC_NO_CONTENT
            }
        } else {
            val buildingScenario = pDialog.buildingScenario
            if (buildingScenario == null) {
                sendSimpleStatus(HttpServletResponse.SC_NO_CONTENT, pResp)
            } else {
                // For example, a deploy with no messages or queries writes just mvcc and
                // isBeforeCommit; msgs, form, errorMsg and errorLog appear only when present.
                pResp.contentType = "application/json; charset=UTF-8"
                getWriterUTF8(pResp).use {
                    val w = HtmlJsonSerial(it!!)
                    w.obj {
                        k("mvcc").num(buildingScenario.mvcc)
                        k("isBeforeCommit").bool(buildingScenario.isBeforeCommit)
                        // Messages and queries write into the same serializer w, so each adds one
                        // element to the open array.
                        if (buildingScenario.msgsForUser.isNotEmpty()) k("msgs").arr { for (m in buildingScenario.msgsForUser) m.publish(w) }
                        if (buildingScenario.userQueries.isNotEmpty()) k("form").arr { for (q in buildingScenario.userQueries) q.makeQuery(buildingScenario, w) }
                        buildingScenario.fatalErrorUserMsg?.let { m -> k("errorMsg").arr { m(w) } }
                        buildingScenario.fatalError?.let { m ->
                            k("errorLog")
                            // The fatal error serializes its own value right after the errorLog
                            // key.
                            m.writeJson(this as JsonSerial)
                        }
                    }
                }
            }
        }
    }
}
