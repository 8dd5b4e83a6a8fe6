/*
 * Dialog for reading and changing the service's dynamic configuration; its result goes out through
 * svcSpellLTSender unless the exec frame declares another handler. Configure saves or removes the
 * config. FetchConfig, the default action, changes nothing and lets the sender output the current
 * config. Under enhanced security, each action first checks its own permission.
 */
package eu.velvevo.core.service.spellcheck

import eu.velvevo.commons.security.ScSecurity
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.SafeCdAction
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.SvcDialogBase

class SvcSpellLTDialog(pService: IService?) : SvcDialogBase(pService) {
  override fun getDefaultCdAction(): String {
    return CDACTION_FetchConfig
  }

  override fun getParamsInitializer(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any {
    return pDeclaredInExecFrame ?: svcSpellLTReader
  }

  override fun getDialogResult(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any {
    return pDeclaredInExecFrame ?: svcSpellLTSender
  }

  override fun xExecuteDialog(): IDialog {
    when (cdAction) {
      CDACTION_Configure -> {
        if (ScSecurity.isEnhancedSecurity()) {
          universe.checkPermission(SvcSpellLT_Perms.Configure)
        }
        val param = param
        if (param != null) {
          if (param.isNotEmpty()) {
            // A non-empty param is parsed as CDM or JSON into the map that gets saved. An empty or
            // missing param removes the dynamic config instead.
            svc.saveDynConfig(CdmObjectBuilder.parseCdmOrJson(param) as Map<String, Any>)
          } else {
            svc.removeDynConfig()
          }
        } else {
          svc.removeDynConfig()
        }
        return this
      }
      CDACTION_FetchConfig -> {
        if (ScSecurity.isEnhancedSecurity()) {
          universe.checkPermission(SvcSpellLT_Perms.FetchConfig)
        }
        return this
      }
    }
    // Any other action is handled by the base dialog.
    return super.xExecuteDialog()
  }

  val svc: SvcSpellLT
    get() = fService as SvcSpellLT

  companion object {
    const val CDACTION_Configure = "Configure"

    @SafeCdAction
    const val CDACTION_FetchConfig = "FetchConfig"
  }
}
