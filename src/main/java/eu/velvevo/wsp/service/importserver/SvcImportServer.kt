package eu.velvevo.wsp.service.importserver

import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.wsp.service.SvcWspBase

/**
 * Imports workspaces of another instance of this server (see SvcImportServerDialog): it is reached
 * through the HTTP client service (httpClientSvcCd), its workspaces are listed by its repository
 * service (remoteReposSvcCd) and exported by its export service (remoteExportSvcCd); they are
 * created in the repository of this service and filled by the import service (importSvcCd).
 */
class SvcImportServer : SvcWspBase() {
  var httpClientSvcCd = "httpClient"
  var importSvcCd = "import"
  var remoteReposSvcCd = "repos"
  var remoteExportSvcCd = "export"

  override fun newDialog(): ISvcDialog = SvcImportServerDialog(this)
}
