package eu.velvevo.core.service.remotecontent.resdesc

/** What a resource description and its alternatives share: tags. */
interface IResDescCommons {
  val tags: IResDescTags<*>
}
