/*
 * Drives another server over HTTP to check it, list its workspaces, or copy one of them here. For
 * each of its three actions, xExecuteDialog first probes the server with findServer, which sets
 * foundUrl and checkResp. Later steps build their URLs from foundUrl and overwrite checkResp with
 * each response they get. An import downloads the remote export archive, creates a new workspace
 * in this service's repository, and feeds the archive to a local import dialog; failures end up in
 * error rather than being thrown.
 */
package eu.velvevo.wsp.service.importserver

import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.log.LogMsg
import eu.velvevo.commons.syntax.json.JsonParser
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.execframe.IExecFrame
import eu.velvevo.core.service.SvcDialogBase
import eu.velvevo.core.service.httpclient.ISvcHttpClient
import eu.velvevo.wsp.provider.IWspDefinition
import eu.velvevo.wsp.repos.wsptype.WspTypeInst
import eu.velvevo.wsp.service.importer.SvcImportDialog
import java.io.ByteArrayInputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets

/** A workspace created by ImportServerWsp. */
class ImportedWsp(val code: String, val wspDefinition: IWspDefinition)

/**
 * The dialog of the import-server service. serverUrl is the other server (its root, or the root of
 * its services, "…/s"); authData signs in on it (Basic).
 * - CheckServer: finds the root of its services (foundUrl) and the status its repository answers
 *   (401 for wrong credentials);
 * - ListServerWsp: the list of its workspaces, as it answers it;
 * - ImportServerWsp: exports its workspace fromWspCd and imports it into a new workspace here.
 */
class SvcImportServerDialog(val svc: SvcImportServer) : SvcDialogBase(svc) {
  lateinit var paramUrl: URI
  var paramAuthData: AuthDataBasic? = null
  var paramImportWsp: ImportWspParams? = null

  /**
   * These are the results read after execution; each stays null until its step sets it.
   */
  var error: ILogMsg? = null
  var foundUrl: URI? = null
  var checkResp: HttpResponse<*>? = null
  var listWsps: CharSequence? = null
  var wspImported: ImportedWsp? = null

  override fun getDefaultCdAction(): String = "CheckServer"

  override fun getParamsInitializer(pExecFrame: IExecFrame?, pDeclaredInExecFrame: Any?): Any = pDeclaredInExecFrame ?: svcImportServerReader

  override fun getDialogResult(pExecFrame: IExecFrame?, pDeclaredInExecFrame: Any?): Any = pDeclaredInExecFrame ?: svcImportServerSender

  override fun xExecuteDialog(): IDialog {
    when (cdAction) {
      "CheckServer", "ListServerWsp", "ImportServerWsp" -> {}
      else -> return super.xExecuteDialog()
    }
    // Any exception from the steps below is logged as a warning and stored in error, so the dialog
    // itself returns normally.
    try {
      findServer()
      if (foundUrl == null) {
        error = LogMsg("No server answers at '$paramUrl'.")
        return this
      }
      when (cdAction) {
        "ListServerWsp" -> if (checkResp?.statusCode() == 200) {
          val resp = get("${svc.remoteReposSvcCd}?cdaction=ListWsp", HttpResponse.BodyHandlers.ofString())
          checkResp = resp
          if (resp.statusCode() == 200) listWsps = resp.body()
        }
        "ImportServerWsp" -> importWsp()
      }
    } catch (e: Exception) {
      error = LogMgr.publishException(e, "cdAction '%s' failed on server '%s'.", ILogMsg.LogType.Warning, cdAction, paramUrl)
    }
    return this
  }

  /** The first of serverUrl and serverUrl/s whose repository service answers 200, 401 or 403. */
  protected fun findServer() {
    val base = paramUrl.toString().trimEnd('/')
    // A URL already ending in /s is tried alone; otherwise the root comes before root/s, so
    // 'host/app/' gives 'host/app' then 'host/app/s'.
    val candidates = if (base.endsWith("/s")) listOf(base) else listOf(base, "$base/s")
    for (cand in candidates) {
      try {
        val resp = send(URI("$cand/${svc.remoteReposSvcCd}?cdaction=ListWsp"), HttpResponse.BodyHandlers.discarding())
        // A 401 or 403 still counts as found, because a server is there even if it refuses the
        // credentials. Any other status, or an IOException, moves on to the next candidate; other
        // exceptions reach xExecuteDialog.
        if (resp.statusCode() == 200 || resp.statusCode() == 401 || resp.statusCode() == 403) {
          foundUrl = URI(cand)
          checkResp = resp
          return
        }
      } catch (e: java.io.IOException) {
        LogMgr.publishTrace("No server at '$cand': ${e.message}")
      }
    }
  }

  protected fun <T> send(uri: URI, handler: HttpResponse.BodyHandler<T>): HttpResponse<T> {
    // The HTTP client service is looked up by name on each call, and a missing one throws.
    val client = universe.getService(svc.httpClientSvcCd) as ISvcHttpClient? ?: throw LogMgr.newException("No HTTP client service '%s'.", svc.httpClientSvcCd)
    val req = HttpRequest.newBuilder(uri).GET()
    // The Basic header is added only when credentials were given.
    paramAuthData?.let { req.header("Authorization", it.authorization()) }
    return client.getHttpAccessFor(uri).send(req, handler)
  }

  /**
   * Requires foundUrl, so it is called only after findServer has found a server.
   */
  protected fun <T> get(pathAndQuery: String, handler: HttpResponse.BodyHandler<T>): HttpResponse<T> = send(URI("$foundUrl/$pathAndQuery"), handler)

  protected fun importWsp() {
    val params = paramImportWsp ?: throw LogMgr.newException("Parameters 'fromWspCd' and 'wspType' are missing.")
    // An import needs a probe that answered 200; a 401 or 403 stops here, with that status in the
    // message.
    if (checkResp?.statusCode() != 200) throw LogMgr.newException("The server answers %s.", checkResp?.statusCode())
    // fromWspCd is URL-encoded as UTF-8, and refUris is the encoded root '/'.
    val export = get("${svc.remoteExportSvcCd}?cdaction=Export&param=${URLEncoder.encode(params.fromWspCd, StandardCharsets.UTF_8)}&refUris=%2F", HttpResponse.BodyHandlers.ofByteArray())
    checkResp = export
    if (export.statusCode() != 200) throw LogMgr.newException("Export of '%s' answered %s: %s", params.fromWspCd, export.statusCode(), String(export.body(), StandardCharsets.UTF_8))
    // A wspType starting with '{' after leading blanks is parsed as JSON; any other value is
    // wrapped as a key, so 'std' becomes {wspType:{key:'std'}}.
    val typeJson = if (params.wspType.trimStart().startsWith("{")) JsonParser().parseValue(params.wspType) as Map<*, *> else mapOf("wspType" to mapOf("key" to params.wspType))
    val createParams = HashMap<String, Any?>()
    // The new code defaults to fromWspCd, while the title may stay null.
    createParams["code"] = params.createParams?.get("code") ?: params.fromWspCd
    createParams["title"] = params.createParams?.get("title")
    val wspDef = svc.getRepository(this).wspProvider.createWsp(createParams, WspTypeInst.fromJson(typeJson))
    // The import runs in-process on a fresh dialog of the local import service and reads the
    // downloaded bytes from memory.
    val import = universe.getService(svc.importSvcCd)?.newDialog() as SvcImportDialog? ?: throw LogMgr.newException("No import service '%s'.", svc.importSvcCd)
    import.cdAction = SvcImportDialog.CDACTION_Import
    import.paramWspTarget = wspDef.wspCode
    import.paramStream = ByteArrayInputStream(export.body())
    import.executeDialog()
    import.error?.let { throw LogMgr.newException("Import into '%s' failed: %s", wspDef.wspCode, it.message) }
    // Reached only when the import reported no error.
    wspImported = ImportedWsp(wspDef.wspCode, wspDef)
  }
}
