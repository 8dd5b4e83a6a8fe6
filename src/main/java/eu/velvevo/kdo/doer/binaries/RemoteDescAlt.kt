package eu.velvevo.kdo.doer.binaries

import eu.velvevo.kdo.doout.DoJsonToAppendable

/**
 * Descripteur d'une alternative d'une ressource distante
 */
class RemoteDescAlt : IRemoteDescAlt {
  /**
   * Empty until it is set, for instance while the description is being parsed.
   */
  override var path: String = ""
  override val tags = RemoteDescTags()

  /** Des infos spécifiques à cette alt */
  override var custom: Map<String, Any> = emptyMap()

  /**
   * The alt passes itself so the owner can tell which alternative was chosen.
   */
  override fun asBestRemoteRes(owner: IRemoteDesc) = BestRemoteRes(owner, this)

  override fun toString(): String = DoJsonToAppendable.serialize(this)
}
