/*
 * Serves the FindRemotes request of the remote-watcher service. Parameters are read first; then
 * xExecuteDialog finds the source, checks read permission and asks the service for the remote
 * links of the item's content. The result sender then writes the links list as a JSON array. The
 * list stays empty when the item yields no model or cached DOM.
 */
package eu.velvevo.wsp.wspsvc.remotewatcher

import com.velvevo.m.bdp.module.xul.HModuleXul
import com.velvevo.src.Node_Perms
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects
import com.velvevo.src.feature.ids.SrcFeatureIds
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.dialog.SafeCdAction
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import eu.velvevo.core.service.SvcDialogBase
import eu.velvevo.core.service.remotecontent.resdesc.ResDesc
import eu.velvevo.wsp.item.IWspSrc
import org.w3c.dom.Document
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * cdAction FindRemotes (default): the remote links of the item refUri,
 * <code>[{"path","att"?,"url"}…]</code>; with <code>resType</code>, only those whose filter accepts
 * a resource of that type. Needs read permission on the item.
 */
class WspSvcRemoteWatcherDialog(pService: WspSvcRemoteWatcher) : SvcDialogBase(pService) {
  companion object {
    @SafeCdAction const val CDACTION_FindRemotes = "FindRemotes"
  }

  var paramRefUri: String? = null
  var paramResType: String? = null
  var links: List<WspSvcRemoteWatcher.RemoteLink> = emptyList()

  override fun getDefaultCdAction() = CDACTION_FindRemotes

  /**
   * A parameters object declared by the exec frame takes precedence; otherwise both params come
   * from the servlet request parameters.
   */
  override fun getParamsInitializer(pExecFrame: IExecFrame?, pDeclaredInExecFrame: Any?) = pDeclaredInExecFrame ?: object : ReaderParamsBase() {
    override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {
      paramRefUri = pRequest.getParameter("refUri")
      paramResType = pRequest.getParameter("resType")
    }
  }

  override fun getDialogResult(pExecFrame: IExecFrame?, pDeclaredInExecFrame: Any?) = pDeclaredInExecFrame ?: object : SenderHttpResponseBase() {
    override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
      pResp.contentType = "application/json; charset=UTF-8"
      // use closes the writer once the array is written; a link whose att is null gets no att key.
      getWriterUTF8(pResp)!!.use { w ->
        JsonSerial(w).arr {
          for(l in links) obj {
            k("path").str(l.path)
            l.att?.let { k("att").str(it) }
            k("url").str(l.url)
          }
        }
      }
    }
  }

  override fun xExecuteDialog(): IDialog {
    if(cdAction != CDACTION_FindRemotes) return super.xExecuteDialog()
    val svc = fService as WspSvcRemoteWatcher
    val wsp = svc.workspace
    // A null refUri is looked up as an empty string; a negative content status counts as not
    // found.
    val src = SrcFeatureIds.findNodeByCtIdOrRefUri(wsp.findNodeByUri(""), paramRefUri ?: "")
    if(src == null || src.contentStatus < 0) throw ScException("Source not found: $paramRefUri")
    wsp.checkPermission(Node_Perms.read_node, src)
    // The model of the item type's XUL module is the code that keys the watcher's item types. With
    // no aspect, module or model, links stays empty.
    val model = (src.getAspect(IWspSrc.ITEMTYPE_ASPECT_TYPE)?.getModule(HModuleXul.CDMODULE) as HModuleXul?)?.hGetModel(null)
    val doc = model?.let { SrcFeatureCachedObjects.getCachedDom(src, false)?.cache as Document? }
    if(model != null && doc != null) {
      val desc = paramResType?.let { ResDesc().apply { type = it } }
      // With resType, a link is kept when its filter accepts a descriptor built from the link's
      // URL and that type. For example, resType=image keeps a link whose filter has typeIn [image,
      // video], if its other conditions hold, and drops one with typeIn [pdf].
      links = svc.findRemoteLinks(model, doc.documentElement).filter { desc == null || it.filter.match(ResDesc(it.url).apply { type = desc.type }) }
    }
    return this
  }
}
