/*
 * Gives each added page a destination URI that is unique regardless of case, queues it with its
 * doing step, then builds the queued pages in rounds of ascending step, writing each doer's output
 * into a source node. Initialization reads the timestamp query-string and first-page URI
 * properties. urlToPage adds the timestamp to links. Pages added while a build runs go into the
 * fresh queue and are built in a later round.
 */
package eu.velvevo.kdo.gen

import com.velvevo.src.ISrcNode
import eu.velvevo.commons.util.coder.Base64
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.doer.IDoerPageCtrl
import eu.velvevo.kdo.doout.DoOutToSrcNode
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

/**
 * Implémentation du gestionnaire de site statique: garanti l'unicité des destUri et construit les contenus
 */
open class DoSiteStaticMgr : DoSiteMgrBase() {

  /**
   * Si le paramètre destination.url.addTsInQs est défini, un timestamp est ajouté en query string aux urls des pages (sauf si noQsTs).
   */
  override var qsTs: String? = null

  override fun initSiteMgr(c: DoCtx) {
    super.initSiteMgr(c)
    generator.getProperty("destination.url.addTsInQs")?.also {
      val t = System.currentTimeMillis()
      // Only the four low-order bytes of the millisecond time are kept, most significant first,
      // then URL-safe Base64 encoded after "value=".
      val timeBuf = byteArrayOf((t shr 24).toByte(), (t shr 16).toByte(), (t shr 8).toByte(), (t).toByte())
      qsTs = Base64.encode(
        StringBuilder().append(it).append('='), timeBuf, 0, 4, Base64.MAP_RFC3548_URLSAFE
      ).toString()
    }
    generator.getProperty("destination.url.firstPageDestUri")?.also {
      // A missing leading slash is added, so "index.html" becomes "/index.html".
      firstPageDestUri = if (it.toString().startsWith('/')) it.toString() else "/${it}"
    }
  }

  var firstPageDestUri: String? = null
  /**
   * The default maker looks up the page's node under destRoot by destUri, so it needs a generator
   * that implements IKdoStaticGen.
   */
  var pageSrcNodeMaker: (IDoSitePage<IMaterial>) -> ISrcNode = { doSitePage ->
    (generator as IKdoStaticGen).destRoot.findNodeByUri(doSitePage.destUri)
  }

  internal var _pagesToBuild = ArrayList<DoSiteStaticPage>()
  override fun makePages() {
    var firstCycle = true
    while (_pagesToBuild.isNotEmpty()) {
      val pagesToBuild = _pagesToBuild
      val step = when {
        // The first round always builds step 0, even when no queued page has that step; that round
        // then builds nothing.
        firstCycle -> 0
        else -> pagesToBuild.iterator().let {
          var s = it.next().step
          while (it.hasNext()) it.next().step.let{ if(s > it) s = it }
          s
        }
      }
      // The queue is replaced before building, so pages added by a doer during this round are not
      // lost.
      _pagesToBuild = ArrayList()
      for (doSitePage in pagesToBuild) {
        if (doSitePage.step == step) makePage(doSitePage)
        else _pagesToBuild.add(doSitePage)
      }
      firstCycle = false
    }
  }

  private fun makePage(p: IDoSitePage<IMaterial>): ISrcNode {
    val doingPageIni = doingPage
    try {
      doingPage = p
      val pageSrcNode = pageSrcNodeMaker(p)
      DoOutToSrcNode(pageSrcNode).use { out -> p.doer.doPage(p, out, doCtx) }
      return pageSrcNode
    } finally {
      // The previous doingPage is restored even if the doer throws, so nested builds see their
      // caller's page again.
      doingPage = doingPageIni;
    }
  }

  /**
   * Keys are lowercased URIs, so URIs that differ only in case count as one.
   */
  internal var _destUrisUsed: HashMap<String, DoSiteStaticPage>? = null

  override fun <M: IMaterial> addPage(contentRoot: M, pageDoer: IDoerPage<M>, pageCtrl: IDoerPageCtrl?, props: DoProps?): IDoSitePage<M> {
    val page = DoSiteStaticPage(this, contentRoot, pageDoer as IDoerPage<IMaterial>, pageCtrl, props)

    var uri: String
    var isDestUriSkipped = false

    // Only the first added page takes the configured URI, without the skip or mutability checks,
    // and it resets the used-URI map to hold just that URI.
    if (firstPageDestUri != null) {
      uri = firstPageDestUri as String
      firstPageDestUri = null
      _destUrisUsed = HashMap<String, DoSiteStaticPage>().apply { put(uri.lowercase(), page) }
    } else {
      // The folder is made to start and end with '/': "" gives "/" and "docs" gives "/docs/".
      val destFolderHint = page.doer.pageFolderHint(page.material, props, doCtx).let {
        when {
          it.isEmpty() -> "/"
          else -> when {
            it.startsWith('/') -> it
            else -> "/$it"
          }.let{
            when {
              it.endsWith('/') -> it
              else -> "${it}/"
            }
          }
        }
      }
      // With no name hint, the content name before its first dot is used: "intro.xml" gives
      // "intro".
      val name = page.doer.pageNameHint(page.material, props, doCtx).let { if (it.isNullOrEmpty()) page.material.root.srcNode.contentName.substringBefore('.') else it }
      val extension = page.doer.pageExtension(page.material, props, doCtx)
      uri = "${destFolderHint}${name}${extension}"

      isDestUriSkipped = generator.isDestUriSkipped(uri)

      if( ! isDestUriSkipped && page.doer.pageDestUriMutable(page.material, props, doCtx)) {
        var wasDiff = false
        var count = 1;
        val uriUsed = _destUrisUsed ?: HashMap<String, DoSiteStaticPage>().also { _destUrisUsed = it }
        var uriLC = uri.lowercase()
        // On a collision, numbered suffixes are tried from 2: if "/docs/intro.html" is taken, the
        // next try is "/docs/intro_2.html".
        while (uriUsed.containsKey(uriLC)) {
          wasDiff = uri !== uriLC
          uri = "${destFolderHint}${name}_${++count}${extension}"
          uriLC = (if(wasDiff) uri.lowercase() else uri)
        }
        uriUsed[uriLC] = page
      }
    }

    page.destUri = uri
    // A skipped URI is still set on the page, but the page is never queued or built.
    if (!isDestUriSkipped) {
      page.step = page.doer.doingStep(page.material, props, doCtx)
      _pagesToBuild.add(page)
    }
    return page as IDoSitePage<M>
  }

  override fun urlToPage(page: IDoSitePage<*>?, anchor: String?, qs: String?, subPath: String?, noQsTs: Boolean): String {
    return if((qsTs == null) || noQsTs) super.urlToPage(page, anchor, qs, subPath, false) else {
      var url = if(page!=null) generator.resolveDestUri2DestUrl(page.destUri) else ""
      subPath?.let{url += it}
      if(anchor == null) {
        // The timestamp always comes first in the query: url "/a.html", qs "p=1" and anchor "top"
        // give "/a.html?" + qsTs + "&p=1#top".
        if(qs == null) "$url?$qsTs"
        else "$url?$qsTs&$qs"
      } else {
        if(qs == null) "$url?$qsTs#$anchor"
        else "$url?$qsTs&$qs#$anchor"
      }
    }
  }
}
