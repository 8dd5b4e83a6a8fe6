/*
 * Base for reference material. It stores the element, the reference URI and an optional list of
 * allowed target classes. Target resolution is left to the IMaterialRefUri default.
 */
package eu.velvevo.kdo.material

import eu.velvevo.kdo.doer.DoCtx
import org.w3c.dom.Element

abstract class MaterialRefUri<S: IMaterial> : Material, IMaterialRefUri<S>{

  abstract override val parent : IMaterial
  override val root : IMaterialRoot get() = parent.root

  final override val allowed : Array<out Class<out IMaterial>>?
  final override val node : Element?
  override var refUri : String? = null

  constructor( parent : IMaterial,
                node: Element?,
                refUri : String?,
                allowed: Array<out Class<out IMaterial>>?) :super(parent, node){
    // node is redeclared here as an Element, so it is assigned apart from the super call.
    this.node = node
    this.refUri = refUri
    this.allowed = allowed
  }

  override fun target(c: DoCtx): S? {
    return super<IMaterialRefUri>.target(c)
  }

}
