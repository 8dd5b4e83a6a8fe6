/*
 * Produces a PDF by running Postscriptum on the HTML file already written for the source page.
 * That source page is stored under IDoSitePage in this page's props. Both the input and output
 * paths come from the static generator's destination tree. Name hints, folder hints and argument
 * tweaks are delegated to the source page's doer, so the PDF sits beside its HTML.
 */
package eu.velvevo.kdo.doer.binaries

import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps
import eu.velvevo.transform.postscriptum.Postscriptum

import java.io.File

open class DoerPagePdf<M : IMaterial> : IDoerPage<M> {
    override fun doPage(sitePage: IDoSitePage<M>, out: IDoOut, c: DoCtx) {
        // Needs a static generator; with any other generator the !! throws.
        val pdfSrc = c.generator.asStaticGen!!.destRoot.findNodeByUri(sitePage.destUri)
        // Opening the page's output creates its file, which the renderer then writes by its path.
        out.asBinary()
        // The input is the source page's HTML file, and the output is the file behind this page's
        // own destination node.
        val args = Postscriptum.Arguments(sourceFile(sitePage, out, c), File(SrcFeatureAlternateUrl.getFilePath(pdfSrc)))
        psArguments(args, sitePage, c)
        Postscriptum.exec(args)
    }

    protected open fun sourcePage(props: DoProps?, c: DoCtx): IDoSitePage<M>? {
        return props?.get(IDoSitePage::class.java) as IDoSitePage<M>?
    }

    protected open fun sourceFile(page: IDoSitePage<M>, out: IDoOut, c: DoCtx): File {
        val destRoot = c.generator.asStaticGen!!.destRoot
        // The page must have been added with the IDoSitePage prop, as DoerPageHtmlPdf.callPdfPage
        // does; otherwise the !! throws.
        val htmlSrc = destRoot.findNodeByUri(sourcePage(page.props, c)!!.destUri)
        return File(SrcFeatureAlternateUrl.getFilePath(htmlSrc))
    }

    protected open fun psArguments(args: Postscriptum.Arguments, page: IDoSitePage<M>, c: DoCtx) {
        (sourcePage(page.props, c)?.doer as? DoerPageHtmlPdf<M>)?.psArguments(
                args, page, c)
    }

    override fun pageExtension(m: M, props: DoProps?, c: DoCtx): String = ".pdf"

    /**
     * The name comes from the source page's doer, or null when there is no source page.
     */
    override fun pageNameHint(m: M, props: DoProps?, c: DoCtx): String? =
            sourcePage(props, c)?.doer?.pageNameHint(m, props, c)

    override fun pageFolderHint(m: M, props: DoProps?, c: DoCtx): String =
            sourcePage(props, c)?.doer?.pageFolderHint(m, props, c) ?: ""
}
