/*
 * Sends paragraphs to a LanguageTool-style HTTP check endpoint and collects what it finds into one
 * spell result. The active configuration is the dynamic one if set, otherwise the default set at
 * load time. startSvc reads the dynamic one from its JSON file, and the dialog's save and remove
 * calls update both that file and memory. initAndLinkSvcs must run before spellcheck, because it
 * fills the remote-content service used to open connections. Long input is split over several POST
 * requests, each carrying as many whole paragraphs as fit under the configured maximum length.
 */
package eu.velvevo.core.service.spellcheck

import com.velvevo.s.fw.utils.HUrl

import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.stream.StreamUtils
import eu.velvevo.commons.stream.Utf8Writer
import eu.velvevo.commons.syntax.json.JsonParser
import eu.velvevo.commons.syntax.json.JsonReader
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.service.IService
import eu.velvevo.core.service.ISvcDialog
import eu.velvevo.core.service.SvcBase
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent

import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

class SvcSpellLT : SvcBase(), ISpellchecker {

  lateinit var svcRemote: ISvcRemoteContent
  var defaultLTConf: LTConf? = null
  var dynLTConf: LTConf? = null
  var pathDynConf: Path? = null
  /**
   * The dynamic config wins over the default whenever it is set; the value is null when neither
   * exists.
   */
  val ltConf: LTConf?
    get() {
      return dynLTConf ?: defaultLTConf
    }

  /**
   * The language is not checked here, so any configured service counts as available for every
   * language.
   */
  override fun isAvailable(lang: String): Boolean {
    return ltConf != null
  }

  override fun spellcheck(paras: List<ISpellPara>, lang: String): ISpellResult {
    val result = SpellResult()
    val lt = ltConf
    if (lt == null || lt.fEndPoint == null) {
      result.failure = ESpellFailure.serviceNotConfigured
      return result
    }
    // Index of the first paragraph not yet sent. Each pass of the outer loop opens one request and
    // moves this past the paragraphs it wrote, and the loop stops early once any request records a
    // failure.
    var nextPara = 0
    while (nextPara < paras.size) {
      if (result.failure != null) {
        break
      }
      try {
        val conn = svcRemote.openConnection(lt.fEndPoint + "/v2/check", true) as HttpURLConnection
        conn.requestMethod = "POST" //$NON-NLS-1$;
        conn.setRequestProperty("content-type", "application/x-www-form-urlencoded") //$NON-NLS-1$ //$NON-NLS-2$;
        // Start offset of each paragraph within this request's joined text; paragraphs not sent in
        // this request stay at -1.
        val offsets = IntArray(paras.size) { -1 }
        var lastOffset = 0
        conn.doOutput = true
        conn.outputStream.use { out: OutputStream ->
          val writer = Utf8Writer(out)
          writer.append("language=").append(lang) //$NON-NLS-1$;
          val userName = lt.fUserName
          if (userName != null) writer.append("&username=").append(userName) //$NON-NLS-1$;
          val apiKey = lt.fApiKey
          if (apiKey != null) writer.append("&apiKey=").append(apiKey) //$NON-NLS-1$;
          val dicts = lt.fDicts
          if (dicts != null) writer.append("&dicts=").append(dicts) //$NON-NLS-1$;
          writer.append("&text=") //$NON-NLS-1$;
          var textLen = 0
          while (nextPara < paras.size) {
            val p = paras[nextPara]
            var txt: CharSequence = p.paraText
            // Each paragraph is followed by two line feeds (the encoded %0A%0A), so it takes two
            // characters more than its text.
            var newLen = txt.length + 2
            // Paragraphs that would pass the max length go in the next request
            if (lt.fMaxLength > 0 && textLen > 0 && textLen + newLen >= lt.fMaxLength) break
            // A single paragraph exceeding the max length is truncated
            if (lt.fMaxLength > 0 && textLen + newLen >= lt.fMaxLength && newLen >= lt.fMaxLength) {
              // Only the first paragraph of a request can reach this point, because any later one
              // breaks above. With a limit of 60000, a 70000-char paragraph is cut to 59998 chars,
              // so its text plus separator is exactly 60000.
              result.maxBodyReached = true
              txt = txt.subSequence(0, lt.fMaxLength - 2).toString()
              newLen = txt.length + 2
            }
            textLen += newLen
            // Offsets count decoded characters, not encoded bytes: paragraphs of 3 and 5 chars get
            // offsets 0 and 5.
            offsets[nextPara] = lastOffset
            HUrl.encodeParamTo(txt, writer)
            writer.append("%0A%0A") //$NON-NLS-1$;
            lastOffset += txt.length + 2
            ++nextPara
          }
        }
        // Status 400 maps to an unavailable language, 403 to failed authentication, 429 to a
        // used-up quota and any other non-200 code to an unavailable service. Each of these
        // failures ends the outer loop.
        when (conn.responseCode) {
          HttpURLConnection.HTTP_OK -> {
            val buf = StreamUtils.buildString(
              InputStreamReader(conn.inputStream, StandardCharsets.UTF_8),
              conn.contentLength
            )
            val jsonReader = JsonReader()
            // Findings from every request are parsed against the same result object, together with
            // this request's offsets and the full paragraph list.
            ResultReader(result, offsets, paras).initHandler(jsonReader)
            jsonReader.parseValue(buf)
          }
          HttpURLConnection.HTTP_BAD_REQUEST -> result.failure = ESpellFailure.langUnavailable
          HttpURLConnection.HTTP_FORBIDDEN -> result.failure = ESpellFailure.authFailed
          429 -> result.failure = ESpellFailure.quotaReached
          else -> result.failure = ESpellFailure.serviceUnavailable
        }
      } catch (e: Exception) {
        // Any exception, including I/O errors while writing the body, marks the service
        // unavailable and stops any further requests.
        result.failure = ESpellFailure.serviceUnavailable
        LogMgr.publishException(e, "Fail to reach: " + lt.fEndPoint)
      }
    }
    return result
  }

  override fun initAndLinkSvcs() {
    // Must run before spellcheck, which uses svcRemote. A missing or wrongly typed remoteContent
    // service fails startup with ScException.
    svcRemote =
      universe.getService("remoteContent") as? ISvcRemoteContent ?: throw ScException("No svc remoteContent found")
  }

  override fun startSvc(pNextSteps: List<IService.ISvcCycleChainedStep?>?) {
    val pathDynConf = pathDynConf
    if (pathDynConf != null) {
      try {
        // A missing file leaves dynLTConf unset, so the default config stays active. Unreadable or
        // malformed content is only logged as a warning.
        if (Files.isRegularFile(pathDynConf)) {
          val props = JsonParser().parseValue(Files.readString(pathDynConf)) as Map<String, Any>
          val conf = LTConf()
          conf.fromMap(props)
          dynLTConf = conf
        }
      } catch (e: Exception) {
        LogMgr.publishException(e, "Read LanguageTool config failed: $pathDynConf", ILogMsg.LogType.Warning)
      }
    }
  }

  fun saveDynConfig(props: Map<String, Any>) {
    // Does nothing when no dynConfig path was loaded, and the props are then dropped. The file is
    // written before dynLTConf is replaced, so a failed write throws and leaves the previous
    // config active.
    pathDynConf?.apply {
      val conf = LTConf()
      conf.fromMap(props)
      if (!Files.exists(parent)) {
        Files.createDirectories(parent)
      }
      Files.newBufferedWriter(this).use { writer -> conf.serialize(JsonSerial(writer)) }
      dynLTConf = conf
    }
  }

  fun removeDynConfig() {
    // Clears the in-memory config even when there is no path, which falls back to the default. The
    // file is deleted only if it exists.
    dynLTConf = null
    pathDynConf?.apply {
      if (Files.exists(this)) {
        Files.delete(this)
      }
    }
  }

  override fun newDialog(): ISvcDialog {
    return SvcSpellLTDialog(this)
  }
}
