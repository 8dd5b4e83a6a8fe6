/*
 * Builds site pages on demand for dynamic requests. addPage gives each page a destUri under the co
 * folder, and urlToPage encodes the page's controller or doer plus a reference into an sprf value.
 * makePage reverses this: it tries the registered resolvers first, then decodes sprf from the
 * query string or the path, rebuilds the page and renders it through doPage into an in-memory
 * source node. pageToBuild is the shared target that makePage finally renders.
 */
package eu.velvevo.kdo.gen

import com.velvevo.s.fw.utils.HParamsQueryString
import com.velvevo.s.fw.utils.HUrl
import com.velvevo.src.ISrcContent
import com.velvevo.src.ISrcNode

import eu.velvevo.commons.mime.MimeMgr
import eu.velvevo.commons.stream.bytes.OutputStreamBlob
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.doer.IDoerPageCtrl
import eu.velvevo.kdo.doer.IDoerStart
import eu.velvevo.kdo.doout.DoOutToSrcNode
import eu.velvevo.kdo.dosite.IDoDynSiteMgr
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

open class DoSiteDynMgr : DoSiteMgrBase(), IDoDynSiteMgr {

  /**
   * Set by the first addPage call, by a matching resolver, or by a controller's pageFromRef.
   */
  private var pageToBuild : IDoSitePage<*>? = null
  private var dynPageResolvers: ArrayList<(String, String?, DoCtx)->IDoSitePage<*>?>? = null


  override fun <M:IMaterial> addPage( contentRoot : M, pageDoer : IDoerPage<M>, pageCtrl:IDoerPageCtrl?, props: DoProps?) : IDoSitePage<M> {
    val page = DoSiteDynPage( this, contentRoot, pageDoer as IDoerPage<IMaterial>, pageCtrl, props)
    var destFolder = page.doer.pageFolderHint( page.material, props, doCtx)
    // Forces the folder under co: for example, hint "pages" becomes "/co/pages", "/x" becomes
    // "/co/x", and "co/a" is kept.
    if(destFolder != "co" && !destFolder.startsWith("co/") && destFolder != "/co" && !destFolder.startsWith("/co/")) {
      destFolder = if(destFolder.startsWith('/')) "/co$destFolder" else "/co/$destFolder"
    }
    // Example: folder "co/a", name "doc" and extension ".html" give startSlash "/" and endSlash
    // "/", so destUri is "/co/a/doc.html".
    val startSlash = if(destFolder.isNotEmpty() && !destFolder.startsWith('/')) "/" else ""
    val endSlash   = if(destFolder.endsWith('/')) "" else "/"
    var destName = page.doer.pageNameHint( page.material, props, doCtx)
    // Without a name hint, the source content name is cut at its first dot, so "intro.xml" gives
    // "intro".
    if(destName.isNullOrEmpty()) {
      destName = page.material.root.srcNode.contentName.substringBefore('.')
    }
    val ext  = page.doer.pageExtension(page.material, props, doCtx)
    page.destUri = "$startSlash$destFolder$endSlash$destName$ext"
    // Only the first page added becomes the target, and later calls leave it in place.
    if(pageToBuild == null) {
      pageToBuild = page
    }
    return page as IDoSitePage<M>
  }


  /**
   * Folder pages carry sprf after a '*' in the path and put qs after the sprf value. Other pages
   * put sprf in the query string after any caller qs, as in "...?a=1&sprf=*DoerClass*encodedId".
   */
  override fun urlToPage( page : IDoSitePage<*>?, anchor : String?, qs : String?, subPath : String?, noQsTs : Boolean) : String {
    if(page == null) {
      return super.urlToPage( null, anchor, qs, subPath, noQsTs)
    }
    val isFolder = page.destUri.endsWith('/')
    val b = StringBuilder()
    b.append( generator.resolveDestUri2DestUrl( page.destUri))
    if(isFolder) {
      b.append('*')
    } else {
      b.append( '?')
      if(qs != null) {
        b.append( qs).append( '&')
      }
    }
    b.append( "sprf=")
    val ctrl = page.ctrl
    if(ctrl != null) {
      // A leading '*' marks an empty controller name, which makePage uses to choose the
      // doer-and-globalId branch.
      b.append( ctrl::class.java.name).append( '*').append( HUrl.encodeParam( ctrl.pageToRef( page, doCtx), "UTF-8"))
    } else {
      b.append( '*').append( page.doer::class.java.name).append( '*').append( HUrl.encodeParam( page.material.globalId, "UTF-8"))
    }
    if(isFolder) {
      b.append( '/')
      if(subPath != null) b.append( subPath)
      if(qs != null) b.append( '?').append( qs)
    }
    if(anchor != null) {
      b.append( '#').append( anchor)
    }
    return b.toString()
  }


  /**
   * The content type is guessed from destUri. doingPage holds p only while the doer writes the
   * page.
   */
  private fun doPage( p : IDoSitePage<*>) : ISrcNode {
    val blob = OutputStreamBlob().apply {
      contentType = MimeMgr.getDefaultMimeMgr().searchMimeFromUrl( p.destUri)
    }
    val r = DoPageSrcNode( blob, p.destUri)
    doingPage = p
    DoOutToSrcNode( r).use {
      (p as IDoSitePage<IMaterial>).doer.doPage( p, it, doCtx)
    }
    doingPage = null
    return r
  }


  /**
   * Creates the list on first use. makePage tries resolvers in the order they were added.
   */
  override fun addPageResolver( resolver : (String, String?, DoCtx)->IDoSitePage<*>?) {
    (dynPageResolvers ?: ArrayList<(String, String?, DoCtx)->IDoSitePage<*>?>().also { dynPageResolvers = it }).add(resolver)
  }


  fun makePage( doerStart : IDoerStart, destUrl: String, queryString: String?) : ISrcContent? {
    dynPageResolvers?.let {
      for(f in it) {
        f.invoke( destUrl, queryString, doCtx)?.let {
          pageToBuild = it
          return doPage( it)
        }
      }
    }
    var sprf : String? = null
    var subPathInit : String? = null
    // A sprf query parameter takes precedence, and only without one is the path searched for
    // "*sprf=", as in folder URLs.
    if(queryString != null && queryString.isNotEmpty()) {
      sprf = HParamsQueryString.extractParam( queryString, "sprf")
    }
    if(sprf == null) {
      val start = destUrl.indexOf( "*sprf=")
      if(start >= 0) {
        val endOfSprf = destUrl.indexOf( '/', start + 6)
        sprf = destUrl.substring( start + 6, if(endOfSprf > 0) endOfSprf else destUrl.length)
        if(endOfSprf >= 0) {
          subPathInit = destUrl.substring( endOfSprf)
        }
      }
    }
    // With no sprf, the start doer is initialised and started, and pageToBuild decides what gets
    // rendered.
    if(sprf == null) {
      doerStart.initCtx( doCtx.start, doCtx)
      doerStart.start( doCtx.start, doCtx)
    } else {
      // "*D*id" gives ctrlName "" and ref "D*id", while "C*r" gives ctrlName "C" and ref "r".
      val ctrlName = sprf.substringBefore( '*', "")
      val ref = sprf.substring( ctrlName.length + 1)
      if(ctrlName.isEmpty()) {
        val doerName = ref.substringBefore( '*')
        // An unknown doer or unresolvable id leaves pageToBuild unchanged.
        doCtx.doer<IDoerPage<IMaterial>>( doerName)?.let { doer ->
          val refCont = ref.substring( doerName.length + 1)
          doCtx.resolveMaterialGlobalId( refCont)?.let { rootPage ->
            addPage( rootPage, doer)
          }
        }
      } else {
        pageToBuild = (doCtx.doer( ctrlName) as IDoerPageCtrl?)?.pageFromRef( ref, queryString, subPathInit, doCtx)
      }
    }
    // Returns null when no page was chosen.
    return pageToBuild?.let { doPage( it)}
  }


  /**
   * No version is added to static URLs.
   */
  override val qsTs: String?
    get() = null

}
