package eu.velvevo.kdo.doer.binaries

/**
 * Map providing tags foreach http remote resource.
 */
class RemoteDescTags : HashMap<String,MutableList<String>>(), IRemoteDescTags<MutableList<String>>
