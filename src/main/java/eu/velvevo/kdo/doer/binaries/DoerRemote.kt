package eu.velvevo.kdo.doer.binaries

import com.velvevo.s.fw.utils.HParamsQueryString

import eu.velvevo.commons.log.ILogMsg
import eu.velvevo.commons.log.LogMgr
import eu.velvevo.commons.stream.StreamUtils
import eu.velvevo.commons.syntax.json.JsonParser
import eu.velvevo.commons.syntax.json.JsonSerializerToHandler
import eu.velvevo.core.service.remotecontent.ISvcRemoteContent
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoerInitable

import java.io.InputStreamReader

/**
 * Représentation d'un dépôt distant.
 * Récupération et cache des informations de description du dépôt
 */
open class DoerRemote : IDoerInitable {
  protected lateinit var doCtx: DoCtx
  override fun initDoer(c: DoCtx) {
    doCtx = c
  }

  internal val mapResDesc = HashMap<String, RemoteDesc>()

  fun unaliasURL(url: String): String {
    // A cached description's url takes precedence over the service's unaliasing. Without the
    // service, the url is returned unchanged.
    return mapResDesc[url]?.url ?: getRemoteSvc()?.unaliasUrl(url) ?: url
  }

  /** Renvoie les informations sur la description du dépôt demandé. Si le dépôt n'a jamais été "requêtées" alors une requête distante est envoyées */
  fun getRemoteDesc(url: String): IRemoteDesc {
    // The entry is stored even when no service is available, so a description holding only its url
    // stays cached and is never requested again.
    return mapResDesc.getOrPut(url) {
      RemoteDesc(url).also { r -> getRemoteSvc()?.fillResDesc(url, JsonSerializerToHandler(RemoteResDescHandler(r))) }
    }
  }

  /** Cache des infos des noeuds distants */
  internal val mapNodeInfo = HashMap<String, Map<String, Any>?>()
  /** Renvoie et cache les informations sur le noeud demandé. */
  fun getNodeInfo(url: String): Map<String, Any>? {
    // getOrPut does not keep null values, so a url with no node info is requested again on every
    // call.
    return mapNodeInfo.getOrPut(url) {
      getRemoteSvc()?.getScDepotNodeInfos(url)
    }
  }

  /** Cache l'arbre des sous-ressources */
  internal val mapSubResTree = HashMap<String, Map<String, Any>?>()
  /** Renvoie l'arbre des sous-ressources demandé. */
  fun getSubResTree(url: String, fullSubResTree: Boolean = true): Map<String, Any>? {
    // All sub-resource urls of one resource share a single cache entry, keyed by the resource url
    // without "::".
    val u = if (fullSubResTree) extractResUrlFromSubResUrl(url) else url
    return mapSubResTree.getOrPut(u) {
      var subResTree: Map<String, Any>? = null
      getRemoteSvc()?.let { remoteSvc ->
        val urlSubResTree = remoteSvc.unaliasUrl(u) + (if (u.contains('?')) "&:api:=subResTree" else "?:api:=subResTree")
        try {
          // On failure the warning is logged and null is returned. That null is not kept, so the
          // next call tries again.
          subResTree = remoteSvc.getContent(urlSubResTree, true)?.newInputStream(false)?.use { input ->
            JsonParser().parseValue(StreamUtils.buildString(InputStreamReader(input, "UTF-8"), 0)) as? Map<String,Any>
          }
        } catch (e: Exception) {
          LogMgr.publishException(e, "Fails to fetch URL: $urlSubResTree", ILogMsg.LogType.Warning)
        }
      }
      subResTree
    }
  }

  /** Retire d'une url de sous-ressource le paramètre "::" pour obtenir l'url de la ressource elle-même */
  fun extractResUrlFromSubResUrl(url: String): String {
    val i = url.indexOf('?')
    // A url that starts with '?' is left intact.
    return if (i > 0) {
      HParamsQueryString.hParseQueryString(url.substring(i+1)).run {
        remove("::")
        // If "::" was the only parameter, the '?' is dropped too, so "a/b?::=x" gives "a/b".
        if (isEmpty()) url.substring(0, i)
        else url.substring(0, i+1) + this
      }
    }
    else url
  }

  /** Le service remoteContent */
  protected var remote:ISvcRemoteContent? = null
  fun getRemoteSvc(): ISvcRemoteContent? {
    // While the service is absent, every call looks it up again.
    if(remote == null)
      remote = (doCtx.genCtx.universe.getService("remoteContent") as? ISvcRemoteContent)?.also{remote = it}
    return remote
  }
}
