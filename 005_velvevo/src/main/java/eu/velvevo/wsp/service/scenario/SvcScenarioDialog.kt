package eu.velvevo.wsp.service.scenario

import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.SafeCdAction
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.service.SvcDialogBase

open class SvcScenarioDialog(pService: SvcScenario): SvcDialogBase(pService) {

	companion object {
		const val CDACTION_DeployScenario = "DeployScenario"
		const val CDACTION_SetUserResponse = "SetUserResponse"
		const val CDACTION_Abort = "Abort"
		@SafeCdAction
		const val CDACTION_GetData = "GetData"
	}

	override fun getDefaultCdAction() = CDACTION_DeployScenario

	//--------------------------------------------------------------------------
	//------- Paramètre du service

	var paramUserResp: Map<String, Any>? = null

	/**
	 * Starts at 0 and is passed as is to setUserResponse and abort.
	 */
	var paramMvccResp: Int = 0

	var buildingScenario: BuildingScenario? = null
		protected set

	/**
	 * A value declared in the exec frame overrides svcScenarioReader. The same rule applies to
	 * svcScenarioSender below.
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
			CDACTION_DeployScenario -> {
				getUniverse().checkPermission(SvcScenario_Perms.DeployScenario)
				buildingScenario = svc.buildScenario(true, true)
				this
			}
			// Setting a response and aborting both require the deploy permission, not a separate
			// one.
			CDACTION_SetUserResponse -> {
				getUniverse().checkPermission(SvcScenario_Perms.DeployScenario)
				buildingScenario = svc.setUserResponse(paramUserResp, paramMvccResp)
				this
			}
			CDACTION_Abort -> {
				getUniverse().checkPermission(SvcScenario_Perms.DeployScenario)
				// Abort leaves buildingScenario unchanged in this dialog.
				svc.abort(paramMvccResp)
				this
			}
			// No service call here; only the permission check runs before the dialog is returned.
			CDACTION_GetData -> {
				getUniverse().checkPermission(SvcScenario_Perms.GetData)
				this
			}
			else ->
				super.xExecuteDialog()
		}
	}

}
