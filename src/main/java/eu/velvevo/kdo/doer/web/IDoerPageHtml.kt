package eu.velvevo.kdo.doer.web

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

/**
 * A page doer generates an html web page<br></br>
 * It only defines the page extension [pageExtension]
 */

interface IDoerPageHtml<M : IMaterial> : IDoerPage<M> {
    /**
     * Every HTML page doer gets this same extension, including its leading dot.
     */
    override fun pageExtension(m: M, props: DoProps?, c: DoCtx): String {
        return ".html"
    }
}
