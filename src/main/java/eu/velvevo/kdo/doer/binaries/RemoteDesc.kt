/*
 * Holds the mutable description of one remote resource (URL, status, perma and live URLs, type,
 * title, tags, alternatives, custom data), and toString renders it as JSON through
 * DoJsonToAppendable.
 */
package eu.velvevo.kdo.doer.binaries

import eu.velvevo.kdo.doout.DoJsonToAppendable

class RemoteDesc(
    /** URL de la ressource distante décrite */
    override var url: String
    ) : IRemoteDesc {
  override var status = 0
  override var permaUrl: String? = null
  override var liveUrl: String? = null
  override var type: String? = null
  override var title: String? = null
  override var tags = RemoteDescTags()
  override var alts = ArrayList<RemoteDescAlt>()
  override var custom: Map<String, Any> = emptyMap()
  /**
   * Passes null in the alternative slot that RemoteDescAlt fills with itself.
   */
  override fun asBestRemoteRes(owner: IRemoteDesc) = BestRemoteRes(owner, null)

  override fun toString(): String = DoJsonToAppendable.serialize(this)
}
