/*
 * Folds a remote description and its alternatives into one best resource, and resolves paths
 * against a URL, where a leading '?' replaces the query.
 */
@file:JvmName("DoerRemoteDescsKt")

package eu.velvevo.kdo.doer.binaries

import java.net.URI

fun IRemoteDesc.findBestRemoteRes(reducer: IRemoteDescBestResSelector): BestRemoteRes? {
  var best = reducer.selectBest(this, null)
  alts.forEach { best = reducer.selectBest(it, best) }
  return best?.asBestRemoteRes(this)
}

fun resolveUrl(url: String, path: String): String {
  return if(path.startsWith('?')) URI(url).let { URI(it.scheme, it.userInfo, it.host, it.port, it.path, path.substring(1), null).toString() }
  else URI(url).resolve(path).toString()
}
