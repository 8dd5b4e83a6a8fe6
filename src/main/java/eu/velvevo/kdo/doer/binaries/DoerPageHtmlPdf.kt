/*
 * Renders a material as an HTML page, then registers a companion PDF page for the same material.
 * writeHtml builds the html, head and body skeleton and leaves the head and body content to
 * subclasses. It also embeds a JSON script with id "ps-options", filled by writePsManifest.
 * callPdfPage hands this HTML page to the DoerPagePdf doer through the IDoSitePage prop.
 * DoerPagePdf reads that prop to find the HTML file and to call back psArguments.
 */
package eu.velvevo.kdo.doer.binaries

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoHtml
import eu.velvevo.kdo.doer.IDoJson
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.doer.metaCharsetUTF8
import eu.velvevo.kdo.doout.DoJsonToAppendable
import eu.velvevo.kdo.doout.scriptJson
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps
import eu.velvevo.transform.postscriptum.Postscriptum

abstract class DoerPageHtmlPdf<M : IMaterial> : IDoerPage<M> {
    override fun doPage(sitePage: IDoSitePage<M>, out: IDoOut, c: DoCtx) {
        writeHtml(sitePage, out, c)
        // The PDF page is registered each time doPage runs, after the HTML has been written.
        callPdfPage(c, sitePage)
    }

    protected open fun writeHtml(page: IDoSitePage<M>, out: IDoOut, c: DoCtx) {
        val html = out.asHtmlDoc(false)
        val lang = lang(page, c)
        html.startElt("html")
        html.att("lang", lang)
        // Polyglot output also carries xml:lang and the XHTML namespace, so the same markup reads
        // as XML.
        if (html.isPolyglot) {
            html.att("xml:lang", lang)
            html.att("xmlns", "http://www.w3.org/1999/xhtml")
        }
        html.startElt("head")
        html.att("class", null); html.att("id", null)
        html.metaCharsetUTF8()
        writeHtmlHead(page, html, c)
        html.scriptJson("application/json") { s ->
            s.att("id", "ps-options")
            // The JSON is built in its own StringBuilder, then emitted as the script's text in one
            // piece.
            val o = DoJsonToAppendable(StringBuilder())
            writePsManifest(page, o, c)
            s.txt(o.out)
        }
        html.endElt()
        html.startElt("body")
        html.att("class", null); html.att("id", null)
        writeHtmlBody(page, html, c)
        html.endElt()
        html.endElt()
    }

    open fun lang(page: IDoSitePage<M>, c: DoCtx): String? = null

    protected abstract fun writeHtmlHead(page: IDoSitePage<M>, o: IDoHtml, c: DoCtx)

    /**
     * By default the manifest is an empty object, {}.
     */
    protected open fun writePsManifest(page: IDoSitePage<M>, o: IDoJson, c: DoCtx) {
        o.startObj()
        o.endObj()
    }

    protected abstract fun writeHtmlBody(page: IDoSitePage<M>, o: IDoHtml, c: DoCtx)

    /**
     * Hook that DoerPagePdf calls before running Postscriptum; the default leaves the arguments
     * unchanged.
     */
    open fun psArguments(args: Postscriptum.Arguments, page: IDoSitePage<M>, c: DoCtx) {}

    protected open fun callPdfPage(c: DoCtx, page: IDoSitePage<M>) {
        c.siteMgr.addPage(
                page.material,
                c.doer(DoerPagePdf::class.java) as IDoerPage<M>, null,
                DoProps().apply { set(IDoSitePage::class.java, page) })
    }

    override fun pageExtension(m: M, props: DoProps?, c: DoCtx): String = ".html"

    /**
     * DoerPagePdf copies this hint, so the PDF gets the same folder hint as its HTML.
     */
    override fun pageFolderHint(m: M, props: DoProps?, c: DoCtx): String = ""
}
