/*
 * For every file node reached from pTo, applies a list of regex replacements to its text and
 * writes the text back. The action is itself a map from pattern to replacement string, so the
 * entries must be filled before execute runs. Each file is decoded as UTF-8, has every entry
 * applied in turn, and is re-encoded as UTF-8. pTo is handled before the first call to the
 * iterator's nextNode.
 */
package com.velvevo.m.bdp.facet.skinresolver

import com.velvevo.m.bdp.facet.IFacetCache
import com.velvevo.src.ISrcNode
import com.velvevo.src.feature.streams.SrcFeatureStreams
import com.velvevo.src.helpers.walkers.SrcFilterNodeRegExpUri
import com.velvevo.src.helpers.walkers.SrcIteratorNode

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.wsp.item.IWspSrc

import java.io.ByteArrayInputStream
import java.util.HashMap
import java.util.regex.Pattern

/**
 * SRActionReplaceStr : dans chaque fichier sélectionné, remplace chaque match (regex, clé)
 * par la chaîne associée (valeur).
 * $n est remplacé par le n-ième groupe du match
 */
class ReplaceStrSRAction(val selector: Pattern?) : HashMap<Pattern, String>(), ISRAction {

  @Throws(Exception::class)
  override fun execute(pTo: ISrcNode, pSrcItem: IWspSrc, pIdSubItem: String?, pFacetCache: IFacetCache) {
    val vIt = SrcIteratorNode(pTo, SrcFilterNodeRegExpUri(selector, true, true))
    var vResNode: ISrcNode? = pTo
    do {
      if (vResNode!!.contentStatus == ISrcNode.STATUS_FILE) {
        try {
          var vBuf = SrcFeatureStreams.getAsCharBuffer(vResNode, "UTF-8", vResNode.contentSize.toInt()).toString()
          // Each pattern runs on the output of the previous one, in HashMap iteration order rather
          // than insertion order. replaceAll reads "$n" in the value as a group reference and a
          // backslash as an escape.
          forEach { entry ->  vBuf = entry.key.matcher(vBuf).replaceAll(entry.value) }
          SrcFeatureStreams.writeFrom(vResNode, ByteArrayInputStream(vBuf.toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) {
          // The node URI is added so a failure names the file; the first failure stops the walk.
          throw LogMgr.addMessage(e, "Unable to replaceStr in '%s'", null, vResNode.srcUri)
        }
      }
      vResNode = vIt.nextNode();
    } while (vResNode != null)
  }
}
