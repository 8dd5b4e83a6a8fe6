package eu.velvevo.kdo.material

import com.velvevo.src.ISrcNode
import org.w3c.dom.Node

interface IMaterialRoot : IMaterial{

  val srcNode : ISrcNode

  override val root : IMaterialRoot get() = this
  override val parent: IMaterial? get() = null

  val start : IMaterial?
  fun materialFromXmlId(xmlId: String) : IMaterial?
    = node?.ownerDocument?.getElementById(xmlId)?.let { materialFromNode(it) }

  fun materialFromNode(n: Node) : IMaterial? {
    if(n === node) return this
    // Resolves the parent's material first. A node outside this root's tree runs out of parents
    // and gives null.
    val pMat = n.parentNode?.let { materialFromNode(it) } ?: return null
    return pMat.inChildren { if(it.node===n) it else null }
  }

  /**
   * Retrieve a child of this root from a localId.
   * Each key can be a number or an XmlId.
   * If it is a number it is the offset in children of its parent, else, it is an XmlId.
   */
  fun materialFromLocalId (localId: String) : IMaterial? {
    var r : IMaterial = this
    localId.split(LOCALID_SEP).forEach { part ->
      if(part.isEmpty()) return null
      // A digit-led part is read as an offset in r's children; an xmlId part is searched in the
      // whole document. For example, "intro!2" is the third child of the element with xml:id
      // "intro".
      r = (if(part[0] in '0'..'9') r.childAt(part.toInt()) else materialFromXmlId(part))?:return null
    }
    return r
  }

  override fun < T> inChildren (cb: (IMaterial)->T?) : T? {
    if(start != null){
      val i = cb(start!!)
      if(i!=null) return i
    }
    return null
  }

  override fun ofChildren(cb : (IMaterial)->Unit) {
    if(start != null)
      cb(start!!)
  }
}
