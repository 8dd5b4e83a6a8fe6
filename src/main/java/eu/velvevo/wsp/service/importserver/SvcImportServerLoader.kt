/*
 * Builds the import-server service from its configuration. The root element creates the service,
 * applies the optional httpClient and import attributes, and declares it under code, or
 * importServer when code is absent. A remote child element sets the names of the remote repository
 * and export services.
 */
package eu.velvevo.wsp.service.importserver

import eu.velvevo.wsp.service.SvcWspBaseLoader
import org.xml.sax.Attributes

/**
 * Loads the import-server service:
 * <pre>&lt;service loader="..SvcImportServerLoader" code="importServer" httpClient="httpClient" import="import"&gt;
 *   &lt;repository code="repos"/&gt;
 *   &lt;remote repos="repos" export="export"/&gt;
 * &lt;/service&gt;</pre>
 */
class SvcImportServerLoader : SvcWspBaseLoader() {

  override fun xStartElement(pUri: String, pLocalName: String, pQName: String, pAttributes: Attributes): Boolean {
    when {
      isRootElt -> {
        val svc = SvcImportServer()
        pAttributes.getValue("httpClient")?.let { svc.httpClientSvcCd = it }
        pAttributes.getValue("import")?.let { svc.importSvcCd = it }
        fCurrentService = svc
        // fCurrentService is set before the declaration, so a later remote element can reach the
        // service; unlike the Java loaders, a declaration failure here is not caught.
        svc.declareInUniverse(fUniverse, pAttributes.getValue("code") ?: "importServer")
      }
      pLocalName == "remote" -> {
        val svc = fCurrentService as SvcImportServer
        pAttributes.getValue("repos")?.let { svc.remoteReposSvcCd = it }
        pAttributes.getValue("export")?.let { svc.remoteExportSvcCd = it }
      }
      else -> return super.xStartElement(pUri, pLocalName, pQName, pAttributes)
    }
    return true
  }
}
