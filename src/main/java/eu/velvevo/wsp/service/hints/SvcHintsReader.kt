package eu.velvevo.wsp.service.hints

import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import javax.servlet.http.HttpServletRequest

/**
 * Reads the parameters of the hints dialog: "param" (the workspace code, read by the frame),
 * "refUri" (the item: "id:..", "ctid:.." or a URI) and "families" (space-separated; all when
 * absent).
 */
val svcHintsReader = object : ReaderParamsBase() {
  override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {
    val vDialog = pDialog as SvcHintsDialog
    vDialog.paramSrcRef = pRequest.getParameter("refUri")
    vDialog.paramFamilies = pRequest.getParameter("families")?.split(' ')?.filter { it.isNotEmpty() }?.toTypedArray()
  }
}
