package eu.velvevo.kdo.doer.binaries

/**
 * A value handled as a props of a site page, holding the end part of a path.
 * @param endPath a part of an existing url (not an absolute uri)
 */
class FolderEndPath(val endPath: String) {

}
