/*
 * Linked prefix/namespace bindings; findPrefix scans from this node onward and returns the first
 * match, or null.
 */
package eu.velvevo.kdo.doout

class NsEntry (val prefix: String, var ns: String, var next: NsEntry? = null) {

  fun findPrefix(p: String): NsEntry? {
    var entry: NsEntry? = this
    do {
      if (entry!!.prefix==p) return entry
      entry = entry.next
    } while (entry!=null)
    return null
  }
}
