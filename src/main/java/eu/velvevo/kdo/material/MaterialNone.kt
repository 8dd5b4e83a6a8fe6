/*
 * Childless placeholder material with an empty tag and no element; child searches return null.
 */
package eu.velvevo.kdo.material

class MaterialNone(override val parent : IMaterial) : Material(parent, null), INone {
  override val tag: String
    get() = ""

  override fun <T> inChildren(cb: (IMaterial) -> T?): T? = null

  override fun ofChildren(cb: (IMaterial) -> Unit) {
  }
}
