package eu.velvevo.wsp.kdo.page

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.core.dialog.DialogFake
import eu.velvevo.core.webdav.HttpRespGet
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps
import eu.velvevo.wsp.item.IWspSrc
import eu.velvevo.wsp.service.export.SvcExportDialog

/** Cette doe délègue au service d'export l'export des items rencontrés. L'extension de la page en sortie est .scar */
abstract class DoerPageExportItems<M: IMaterial> : IDoerPage<M> {

  /** Change le format de sortie de la page*/
  abstract fun getFormat(): SvcExportDialog.EExportFormat

  /** Faut-il inclure les métas du wsp dans l'export */
  abstract fun getIncludeWspMeta() : Boolean

  /** Faut-il inclure les origines du wsp dans l'export */
  abstract fun getIncludeWspOrigin() : Boolean

  /** Change le mode de sortie de la page*/
  abstract fun getMode(): SvcExportDialog.EExportMode

  /** Change le mode de lien de l'export */
  abstract fun getLink(): SvcExportDialog.EExportLink

  /** Change le scope de sortie de la page*/
  abstract fun getScope(): SvcExportDialog.EExportScope

  override fun pageExtension(m: M, props: DoProps?, c: DoCtx) : String {
    return ".scar"
  }

  override fun doPage(sitePage: IDoSitePage<M>, out: IDoOut, c: DoCtx) {

    // The export service is driven through a dialog opened on a stand-alone parent dialog built
    // from this generator. The "export" service must return an SvcExportDialog, or the cast fails.
    var vDialog = c.genCtx.universe.getService("export").newDialog(DialogFake.newDialog(c.genCtx.universe, c.generator)) as SvcExportDialog
    vDialog.setCdAction("Export")
    // The workspace code comes from the root item's workspace aspect. A root item with no
    // workspace aspect throws here.
    vDialog.setParam(sitePage.material.root.srcNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE)!!.hGetCodeWorkspace())
    vDialog.setParamRefUris(refUris(sitePage))
    vDialog.setParamScope(getScope())
    vDialog.setParamMode(getMode())
    vDialog.setParamLink(getLink())
    vDialog.setParamFormat(getFormat())
    vDialog.setParamIncludeWspMeta(getIncludeWspMeta())
    vDialog.setParamIncludeWspOrigin(getIncludeWspOrigin())
    vDialog.executeDialog()
    var vDialogResult = vDialog.getDialogResult(null, null) as HttpRespGet
    // A result with no byte stream is an error, so the export never writes an empty page.
    vDialogResult.byteStream?.writeIn(out.asBinary())?:throw LogMgr.newException("No content to export")
  }

  /**
   * By default only the root item is exported. Override this to export more items.
   */
  open fun refUris(sitePage: IDoSitePage<M>) : List<String> {
    return listOf(sitePage.material.root.srcNode.srcUri)
  }
}
