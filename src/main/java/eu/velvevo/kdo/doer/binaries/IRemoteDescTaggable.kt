package eu.velvevo.kdo.doer.binaries

/** Signifie que la class porte des RemoteDescTags */
interface IRemoteDescTaggable {
  /**
   * has() looks tags up by family first, then by name.
   */
  val tags:IRemoteDescTags<*>

}
