/*
 * Writes the JSON answer for the FetchConfig action; other actions get no body from this sender.
 */
package eu.velvevo.core.service.spellcheck

import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

val svcSpellLTSender = object : SenderHttpResponseBase() {
  @Throws(Exception::class)
  public override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
    val dialog = pDialog as SvcSpellLTDialog
    if (dialog.cdAction == SvcSpellLTDialog.CDACTION_FetchConfig) {
      getWriterUTF8(pResp).use { writer ->
        JsonSerial(writer).obj {
          // dynConfLT holds the serialized dynamic config. It is an empty object when a config
          // file path exists but no config is loaded, and null when no dynamic config path is set
          // at all.
          k("dynConfLT") //$NON-NLS-1$;
          val dynLTConf = dialog.svc.dynLTConf
          if (dynLTConf != null) {
            dynLTConf.serialize(this)
          } else if (dialog.svc.pathDynConf != null) {
            obj {}
          } else {
            nuLL()
          }
        }
      }
    }
  }
}
