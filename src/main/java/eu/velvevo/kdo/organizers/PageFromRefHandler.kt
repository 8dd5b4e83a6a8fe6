/*
 * Parse callback that turns an object's c, m, p and i properties into a breadcrumb entry on the
 * shared stack. startObject clears the fields, property fills them, and endObject resolves m to a
 * material; a failed resolution or a class other than c stops parsing. Objects without m add
 * nothing.
 */
package eu.velvevo.kdo.organizers

import eu.velvevo.commons.syntax.cdm.ICdmHandler
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.xml.parser.StopParseException

class PageFromRefHandler(private val c: DoCtx, private val stack: ArrayList<BreadcrumbEntry>) : ICdmHandler {

  var mCls: String? = null
  var m: String? = null
  var pCls: String? = null
  var id: String? = null

  override fun property(name: CharSequence, value: Any?) {
    when {
      "c".contentEquals(name) -> mCls = value.toString()
      "m".contentEquals(name) -> m = value.toString()
      "p".contentEquals(name) -> pCls = value.toString()
      "i".contentEquals(name) -> id = value.toString()
    }
  }

  override fun startObject(pName: CharSequence) {
    mCls = null
    m = null
    pCls = null
    id = null
  }

  override fun endObject() {
    m?.let { m ->
      c.resolveMaterialGlobalId(m)?.also { mRoot: IMaterial ->
        if (mCls == null || mRoot.javaClass.name == mCls) {
          // Throws if p is missing or names no known doer.
          stack.add(BreadcrumbEntry(mRoot, c.doer(pCls!!)!!, id))
        } else {
          throw StopParseException.SINGLETON
        }
      } ?: throw StopParseException.SINGLETON
    }

  }

  override fun startArray(pName: CharSequence) {}

  override fun endArray() {}

}
