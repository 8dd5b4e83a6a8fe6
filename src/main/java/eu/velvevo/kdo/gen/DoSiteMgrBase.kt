/*
 * Shared base for site managers. It holds the current page, the generator and the context, and
 * builds plain URLs from a page's destUri.
 */
package eu.velvevo.kdo.gen

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.dosite.IDoSiteMgr
import eu.velvevo.kdo.dosite.IDoSitePage

abstract class DoSiteMgrBase : IDoSiteMgr {

  override var doingPage  : IDoSitePage<*>? = null
  lateinit var generator : IKdoGenInternal
  override lateinit var doCtx : DoCtx


  override fun urlToStaticRes( resUri : String) = generator.resolveDestUri2DestUrl( resUri)


  /**
   * This must run before any URL method, because generator and doCtx are lateinit.
   */
  open fun initSiteMgr( c : DoCtx) {
    doCtx = c
    generator = c.generator as IKdoGenInternal
  }


  /**
   * Appends subPath, then "?qs", then "#anchor". With a null page the URL starts empty, so qs
   * "a=1" gives "?a=1".
   */
  override fun urlToPage( page : IDoSitePage<*>?, anchor : String?, qs : String?, subPath : String?, noQsTs : Boolean) : String {
    var s = if(page != null) generator.resolveDestUri2DestUrl( page.destUri) else ""
    if(subPath != null) {
      s += subPath
    }
    if(anchor == null) {
      return if(qs == null) s else "$s?$qs"
    } else {
      return if(qs == null) "$s#$anchor" else "$s?$qs#$anchor"
    }
  }

}
