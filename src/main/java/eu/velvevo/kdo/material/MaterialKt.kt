/*
 * Extension helpers for material trees: a child's offset under its parent, child lookup by offset,
 * class filtering, local id paths, and a scenari: URI that opens the source at a DOM path. Offsets
 * count callbacks in inChildren, so they follow that iteration order.
 */
@file:JvmName("MaterialKt")

package eu.velvevo.kdo.material

import com.velvevo.s.fw.utils.HUrl
import com.velvevo.src.aspect.ISrcAspectDef
import com.velvevo.src.aspect.SrcAspectDef
import com.velvevo.src.feature.cachedobjects.ICachedObjectAspect
import com.velvevo.src.feature.ids.SrcFeatureIds
import eu.velvevo.commons.syntax.json.IJsonSerial
import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.commons.util.xml.DomHelper
import kotlin.jvm.JvmField
import org.w3c.dom.Node

@JvmField val MATERIALROOT_ASPECT_TYPE = SrcAspectDef(ICachedObjectAspect::class.java).readContent().setRightsToCheck(1) as ISrcAspectDef<ICachedObjectAspect>

/**
 * Separates path segments of local ids; materialFromLocalId splits on it.
 */
const val LOCALID_SEP = '!'

val IMaterial.localName: String get() { return tag.substringAfter(':') }


val IMaterial.offset: Int get() {
  var o=0
  // Counts earlier siblings until this is met by identity, so the third child gives 2; -1 when
  // parentless or not found.
  return parent?.inChildren { if(it === this) o else {o++; null} } ?: -1
}

/**
 * Counts down, so 0 gives the first child; negative or too large offsets give null.
 */
fun IMaterial.childAt(offset: Int): IMaterial? { var o=offset;  return inChildren { if(o--==0) it else null } }

val IMaterial.realOffsetWithoutWhitespaces: Int get() {
  return node?.let { n -> var o=0; var prev = n.previousSibling; while(prev != null){ if(!DomHelper.isWhiteSpaceNode(prev)) o++; prev = prev.previousSibling; }; return o } ?: -1;
}

/**
 * Null allowed means no filter; otherwise this is returned only if some listed class matches.
 */
fun < S: Any> IMaterial.multiCast(allowed : Array<out Class<out IMaterial>>?) : S? {
  if(allowed == null) return this as S;
  allowed?.forEach { if(it.isInstance(this)) return this as S }
  return null
}

/**
 * A non-empty xmlId stands alone; otherwise parent path, separator, then offset, skipping the
 * root, so the start child's third child gives 0!2.
 */
internal fun mkLocalId(m : IMaterial, sb: StringBuilder){
  if(m is IMaterialXmlId){
    m.xmlId?.let{ if(it.isNotEmpty()) {sb.append(m.xmlId); return;} }
  }
  m.parent?.also{ if(it !is IMaterialRoot){ mkLocalId(it, sb); sb.append(LOCALID_SEP); } }
  sb.append(m.offset);
}

/**
 * JSON with the openNode action, the source refUri and the DOM offset path is URL-encoded after
 * the scenari: scheme.
 */
fun IMaterial.buildScenariUri(): CharSequence{
  val json = StringBuilder()
  JsonSerial(json).obj {
      k("action").str("openNode")
      k("refUri").str( SrcFeatureIds.getRefUri(this@buildScenariUri.root.srcNode))
      this@buildScenariUri.node?.also { nodeCur -> k("path").arr {
        buildXAddr(nodeCur, this)
      } }
    }
  //build uri
  val url = StringBuilder()
  url.append("scenari:")
  HUrl.encodeParamTo(json,url)
  return url
}

// Writes the offsets of the node and its ancestors, stopping below the document node.
private fun buildXAddr(node: Node, json: IJsonSerial) {
  node.parentNode?.also{
    if(it.nodeType != Node.DOCUMENT_NODE) {
      buildXAddr(it, json)
    }
  }
  json.num(DomHelper.getOffsetInParent(node))
}
