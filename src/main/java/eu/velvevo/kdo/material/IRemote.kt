/*
 * Content that points to a remote URL; its only possible child is its meta, which defaults to
 * none.
 */
package eu.velvevo.kdo.material

interface IRemote : IContent {

  val remoteUrl : String
  val meta : IMeta? get() = null

  override fun < T> inChildren (cb: (IMaterial)->T?) : T? {
    if(meta != null) {
      val i = cb(meta!!);
      if(i!=null) return i
    }
    return null
  }

  override fun ofChildren(cb: (IMaterial)->Unit) {
    if(meta != null)
      cb(meta!!)
  }
}
