package eu.velvevo.kdo.material

import org.w3c.dom.Element

abstract class MaterialLocalXmlId : IMaterial, IMaterialXmlId{
  abstract override val parent : IMaterial
  override val root : IMaterialRoot get() = parent.root
  final override val node: Element?
  override var xmlId : String? = null

  /**
   * getAttribute gives an empty string when xml:id is absent; that is taken as no xml:id.
   */
  constructor(parent: IMaterial, node: Element?, xmlId: String? = node?.getAttribute("xml:id")?.ifEmpty { null } ):super(){
    this.xmlId = xmlId
    this.node = node;
  }

  override val localId : String get() {
    // A non-null xmlId replaces the offset-based path.
    xmlId?.also { return it; }
    return super<IMaterial>.localId;
  }

  override val globalId get() = super<IMaterial>.globalId

}
