package eu.velvevo.wsp.service.assets

import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.dialog.SafeCdAction
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import eu.velvevo.core.service.SvcDialogBase
import java.nio.file.Files
import java.nio.file.Path
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Serves the files under dirRoot. With withLang, the first step of the path is a language: a file
 * of that language's folder is served, or else the file of the same path under dirRoot. urlRoot is
 * the public URL where the assets are reached.
 */
class SvcAssets : SvcBase() {
  var withLang = true
  var dirRoot: Path? = null
  var urlRoot: String? = null

  /** The file of a path, or null when there is none (or it lies outside dirRoot). */
  fun findAsset(path: String): Path? {
    val root = dirRoot?.toAbsolutePath()?.normalize() ?: return null
    val candidates = mutableListOf(path)
    if (withLang && path.contains('/')) candidates.add(path.substringAfter('/'))
    return candidates.map { root.resolve(it).normalize() }.firstOrNull { it.startsWith(root) && Files.isRegularFile(it) }
  }

  override fun newDialog(): ISvcDialog = SvcAssetsDialog(this)
}

class SvcAssetsDialog(svc: SvcAssets) : SvcDialogBase(svc) {
  var path: String = ""
  var file: Path? = null

  override fun getDefaultCdAction(): String = CDACTION_Get

  override fun getParamsInitializer(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any = pDeclaredInExecFrame ?: svcAssetsReader

  override fun getDialogResult(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?): Any = pDeclaredInExecFrame ?: svcAssetsSender

  override fun xExecuteDialog(): IDialog {
    if (cdAction == CDACTION_Get) {
      file = (fService as SvcAssets).findAsset(path)
      return this
    }
    return super.xExecuteDialog()
  }

  companion object {
    @SafeCdAction
    const val CDACTION_Get = "Get"
  }
}

val svcAssetsReader = object : ReaderParamsBase() {
  override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {
    (pDialog as SvcAssetsDialog).path = pResidualPath ?: ""
  }
}

val svcAssetsSender = object : SenderHttpResponseBase() {
  override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
    val file = (pDialog as SvcAssetsDialog).file
    if (file == null) {
      pResp.sendError(HttpServletResponse.SC_NOT_FOUND)
      return
    }
    pResp.contentType = Files.probeContentType(file) ?: "application/octet-stream"
    pResp.setContentLengthLong(Files.size(file))
    pResp.outputStream.use { Files.copy(file, it) }
  }
}
