package eu.velvevo.wsp.wspsvc.gen

import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.relocate.SrcFeatureRelocate
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.dialog.SafeCdAction
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import eu.velvevo.core.service.SvcDialogBase
import eu.velvevo.gen.IGenDynamic
import eu.velvevo.gen.IGenStatic
import eu.velvevo.wsp.module.gen.ModuleGen
import java.net.URLConnection
import java.net.URLEncoder
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * "Generate" (POST; gen, refUri): the static site of the item refUri, made by the generator gen into
 * `<dest>/<gen>` of the workspace, answers {"dest": uri}. "Page" (GET, the default; gen, refUri, path as residual
 * path, the rest of the query for the generator): one page of the dynamic generator gen. Without gen in the query,
 * the residual path after the workspace (see WspSvcAccess) is `<gen><refUri>*<path>`: the relative links of the
 * pages keep the service's parameters.
 * An unknown generator or item gives 404. The module checks its permission when it makes the context.
 */
class WspSvcGenDialog(pService: WspSvcGen) : SvcDialogBase(pService) {
  companion object {
    const val CDACTION_Generate = "Generate"
    @SafeCdAction const val CDACTION_Page = "Page"
  }

  var paramGen: String? = null
  var paramRefUri: String? = null
  var paramPath: String = "/"
  var paramQuery: String? = null
  var resultDest: String? = null
  var resultPage: ISrcNode? = null

  val svc get() = fService as WspSvcGen
  override fun getDefaultCdAction() = CDACTION_Page
  override fun getParamsInitializer(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?) = pDeclaredInExecFrame ?: svcGenReader
  override fun getDialogResult(pExecFrame: IExecFrame, pDeclaredInExecFrame: Any?) = pDeclaredInExecFrame ?: svcGenSender

  override fun xExecuteDialog(): IDialog {
    when (cdAction) {
      CDACTION_Generate, CDACTION_Page -> {
        val gen = paramGen ?: return this
        val module = svc.getModule(gen) ?: return this
        val src = paramRefUri?.let { svc.workspace.findNodeByUri(it) } ?: return this
        if (src.contentStatus < 0) return this
        val ctx = module.createContext(src, null, this) ?: return this
        if (cdAction == CDACTION_Generate) {
          val generator: IGenStatic = module.popStaticGenerator(svc.workspace)
          try {
            svc.applyProps(gen, generator)
            val dest = svc.destFolder + "/" + gen
            generator.generate(ctx, SrcFeatureRelocate.relocateAsRoot(svc.workspace.findNodeByUri(dest).also { it.createAsFolder() }))
            resultDest = dest
          } finally {
            module.freeGenerator(generator)
          }
        } else {
          val generator: IGenDynamic = module.popDynamicGenerator(svc.workspace)
          try {
            svc.applyProps(gen, generator)
            resultPage = generator.getPage(ctx, paramPath, paramQuery) as ISrcNode?
          } finally {
            module.freeGenerator(generator)
          }
        }
        return this
      }
      else -> return super.xExecuteDialog()
    }
  }
}

val svcGenReader = object : ReaderParamsBase() {
  override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {
    val vDialog = pDialog as WspSvcGenDialog
    vDialog.paramGen = pRequest.getParameter("gen")
    vDialog.paramRefUri = pRequest.getParameter("refUri")
    var vPath = pResidualPath
    if (vDialog.paramGen == null && vPath != null) {
      vDialog.paramGen = vPath.substringBefore('/')
      vDialog.paramRefUri = "/" + vPath.substringAfter('/').substringBefore('*')
      vPath = vPath.substringAfter('*')
    }
    if (!vPath.isNullOrEmpty()) vDialog.paramPath = if (vPath.startsWith("/")) vPath else "/$vPath"
    pRequest.getParameter("sprf")?.let { vDialog.paramQuery = "sprf=" + URLEncoder.encode(it, Charsets.UTF_8) }
  }
}

val svcGenSender = object : SenderHttpResponseBase() {
  override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
    val vDialog = pDialog as WspSvcGenDialog
    val dest = vDialog.resultDest
    val page = vDialog.resultPage
    if (dest != null) {
      pResp.contentType = "application/json; charset=UTF-8"
      getWriterUTF8(pResp)!!.use { JsonSerial(it).obj { k("dest").str(dest) } }
    } else if (page != null) {
      pResp.contentType = URLConnection.guessContentTypeFromName(page.srcUri) ?: "application/octet-stream"
      page.newInputStream(false).use { it.transferTo(pResp.outputStream) }
    } else {
      sendSimpleStatus(HttpServletResponse.SC_NOT_FOUND, pResp)
    }
  }
}
