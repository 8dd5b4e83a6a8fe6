/*
 * Fills a SvcImportServerDialog from servlet request parameters and writes its result back as
 * JSON. The reader sets the server URL, optional basic credentials and, for the ImportServerWsp
 * action, the import parameters. The sender picks its output from the dialog's error first and
 * then from cdAction. An unknown action writes no body.
 */
package eu.velvevo.wsp.service.importserver

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.core.dialog.IDialog
import eu.velvevo.core.dialog.ReaderParamsBase
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase
import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

val svcImportServerReader = object: ReaderParamsBase() {
  override fun initDialogFromServlet(pDialog: IDialog, pRequest: HttpServletRequest, pResidualPath: String?) {
    pDialog as SvcImportServerDialog
    // serverUrl is required: a missing or malformed value makes the URI constructor throw.
    pDialog.paramUrl = URI(pRequest.getParameter("serverUrl"))
    pRequest.getParameter("authData")?.also { it ->
      when(val authData = CdmObjectBuilder.parseCdmOrJson(it)) {
        is Map<*,*> -> {
          // Only the "basic" mode is recognised. Any other authMode, or authData that is not a
          // map, leaves paramAuthData untouched. A missing or non-string account or pwd fails the
          // String cast.
          when(authData["authMode"]) {
            "basic" -> { // Basic authentication
              pDialog.paramAuthData = AuthDataBasic(authData["account"] as String, authData["pwd"] as String)
            }
          }
        }
      }
    }

    when(pDialog.cdAction) {
      "ImportServerWsp" -> {
        // The !! makes fromWspCd and wspType mandatory for this action. createParams is cast to a
        // nullable map, so a non-map value throws.
        pDialog.paramImportWsp = ImportWspParams(pRequest.getParameter("fromWspCd")!!, pRequest.getParameter("wspType")!!).apply {
          createParams =  CdmObjectBuilder.parseCdmOrJson(pRequest.getParameter("createParams")) as Map<*, *>?
        }

      }
    }

  }
}

val svcImportServerSender = object: SenderHttpResponseBase() {
  override fun xSendDialogResult(pDialog: IDialog, pReq: HttpServletRequest, pResp: HttpServletResponse) {
    pDialog as SvcImportServerDialog
    when {
      // An error wins over every action and is sent as a 500 response.
      pDialog.error != null -> {
        sendError500(pDialog.error, pResp)
      }
      else -> when(pDialog.cdAction) {
        "CheckServer" -> {
          pResp.contentType = "application/json; charset=UTF-8"
          getWriterUTF8(pResp).use {
            JsonSerial(it!!).obj {
              k("foundUrl").str(pDialog.foundUrl!!.toString())
              // A status code of 0 means there is no check response.
              k("statusCode").num(pDialog.checkResp?.statusCode() ?: 0)
            }
          }
        }
        "ImportServerWsp" -> {
          pResp.contentType = "application/json; charset=UTF-8"
          getWriterUTF8(pResp).use {
            JsonSerial(it!!).obj {
              k("wspCd").str(pDialog.wspImported!!.code)
            }
          }
        }
        "ListServerWsp" -> {
          pResp.contentType = "application/json; charset=UTF-8"
          getWriterUTF8(pResp).use {
            // The list is written verbatim. Otherwise only the check status code is returned, 0
            // without a response.
            if(pDialog.listWsps != null) {
              it.append(pDialog.listWsps)
            } else {
              JsonSerial(it!!).obj {
                k("statusCode").num(pDialog.checkResp?.statusCode() ?: 0)
              }
            }
          }
        }
      }
    }

  }

}
