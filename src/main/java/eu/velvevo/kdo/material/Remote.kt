/*
 * A material pointing to a remote resource, with meta and child traversal taken from IRemote.
 */
package eu.velvevo.kdo.material

import eu.velvevo.commons.util.xml.firstElt
import org.w3c.dom.Element

/**
 * The URL defaults to the text of the first sc:location child, or to an empty string when the node
 * or that child is absent.
 */
abstract class Remote(parent: IMaterial, node: Element?, override val remoteUrl: String = node?.firstElt("sc:location")?.textContent ?: "") : Material(parent, node), IRemote {
  override val meta: IMeta? get() = super<IRemote>.meta
  override fun <T> inChildren(cb: (IMaterial) -> T?): T?  = super<IRemote>.inChildren(cb)
  override fun ofChildren(cb: (IMaterial) -> Unit) = super<IRemote>.ofChildren(cb)
}
