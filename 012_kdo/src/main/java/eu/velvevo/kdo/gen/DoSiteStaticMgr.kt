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
import java.util.HashMap
import java.util.Locale

open class DoSiteStaticMgr: DoSiteMgrBase() {
    var qsTs: String? = null
    var firstPageDestUri: String? = null
    var pageSrcNodeMaker: (String)->ISrcNode = {(generator as IKdoStaticGen).destRoot.findNodeByUri(it)}

    internal var _pagesToBuild: ArrayList<DoSiteStaticPage> = ArrayList()
    internal var _destUrisUsed: HashMap<String,DoSiteStaticPage>? = null

    override fun initSiteMgr(c: DoCtx) {
        super.initSiteMgr(c)
        generator.getProperty("destination.url.addTsInQs")?.let {
            val t = System.currentTimeMillis()
            // Lower 4 bytes of the current time, url-safe base64 encoded after "<param>="
            qsTs = Base64.encode(StringBuilder().append(it).append('='), ByteArray(4).also {
                it[0] = (t shr 24).toByte()
                it[1] = (t shr 16).toByte()
                it[2] = (t shr 8 ).toByte()
                it[3] = t.toByte()
            }, 0, 4, Base64.MAP_RFC3548_URLSAFE).toString()
        }
        generator.getProperty("destination.url.firstPageDestUri")?.let {
            // Stored with a leading slash, so it has the same form as generated uris.
            firstPageDestUri = if(it.toString().startsWith('/')) it.toString() else "/$it"
        }
    }

    override fun makePages() {
        var pages = _pagesToBuild
        var firstCycle = true
        while(pages.isNotEmpty()) {
            // The first round builds step 0 only, even when no page has it; later rounds take the
            // lowest remaining step.
            val step: Int = if(firstCycle) 0 else pages.minOf {it.step}
            // Replaced before building, so pages added by doPage land in the next round instead of
            // the list being iterated.
            _pagesToBuild = ArrayList()
            for (p in pages) {
                if(p.step == step) {
                    setDoingPage(p)
                    DoOutToSrcNode(pageSrcNodeMaker(p.destUri)).use {
                        p.doer.doPage(p, it, doCtx)
                    }
                    setDoingPage(null)
                } else {
                    _pagesToBuild.add(p)
                }
            }
            firstCycle = false
            pages = _pagesToBuild
        }
    }

    override fun <M: IMaterial> addPage(contentRoot: M, pageDoer: IDoerPage<M>, pageCtrl: IDoerPageCtrl?, props: DoProps?): IDoSitePage<M> {
        val page = DoSiteStaticPage(this, contentRoot, pageDoer, pageCtrl, props)
        var uri : String
        var destUriSkipped = false
        if(firstPageDestUri != null) {
            uri = firstPageDestUri!!
            // Used for the first added page only; its lower-cased uri is reserved so later
            // suffixed uris avoid it.
            firstPageDestUri = null
            _destUrisUsed = HashMap<String, DoSiteStaticPage>().apply { put(uri.toLowerCase(Locale.ROOT), page) }
        } else {
            val folder = page.doer.pageFolderHint(page.material, props, doCtx)
            val folderStart = if(folder.isEmpty() || folder.startsWith('/')) "" else "/"
            val folderEnd = if(folder.endsWith('/')) "" else "/"
            val name = page.doer.pageNameHint(page.material, props, doCtx)?.takeIf {it.isNotEmpty()} ?: page.material.root.srcNode.contentName.substringBefore('.')
            val ext = page.doer.pageExtension(page.material, props, doCtx)
            // E.g. folder "docs", content "intro.xml" and ext ".html" give "/docs/intro.html"; an
            // empty folder gives "/intro.html".
            uri = folderStart + folder + folderEnd + name + ext
            destUriSkipped = generator.isDestUriSkipped(uri)
            if(!destUriSkipped && page.doer.pageDestUriMutable(page.material, props, doCtx)) {
                var max = 1
                var uriUsed = _destUrisUsed
                if (uriUsed == null) {
                    uriUsed = HashMap()
                    _destUrisUsed = uriUsed
                }
                // Append "_<n>" to the name until the uri (case-insensitive) is free
                var uriLC = uri.toLowerCase(Locale.ROOT)
                while (uriUsed.containsKey(uriLC)) {
                    // Identity check: if lower-casing returned uri itself, the suffixed uri stays
                    // lower case and needs no conversion.
                    val wasDiff = uri !== uriLC
                    max++
                    uri = folderStart + folder + folderEnd + name + "_" + max + ext
                    uriLC = if(wasDiff) uri.toLowerCase(Locale.ROOT) else uri
                }
                uriUsed[uriLC] = page
            }
        }
        page.destUri = uri
        // Skipped uris keep their destUri but are never queued, built or reserved.
        if(!destUriSkipped) {
            page.step = page.doer.doingStep(page.material, props, doCtx)
            _pagesToBuild.add(page)
        }
        return page
    }

    override fun urlToPage(page: IDoSitePage<*>?, anchor: String?, qs: String?, subPath: String?, noQsTs: Boolean): String {
        if(qsTs != null && !noQsTs) {
            val url = (if(page != null) generator.resolveDestUri2DestUrl(page.destUri) else "") + (subPath ?: "")
            return if(anchor == null) {
                // The timestamp parameter always comes first in the query, before qs and the
                // anchor.
                if(qs == null) "$url?$qsTs" else "$url?$qsTs&$qs"
            } else {
                if(qs == null) "$url?$qsTs#$anchor" else "$url?$qsTs&$qs#$anchor"
            }
        } else {
            return super.urlToPage(page, anchor, qs, subPath, false)
        }
    }
}
