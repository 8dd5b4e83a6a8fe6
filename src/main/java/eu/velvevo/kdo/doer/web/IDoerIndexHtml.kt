/*
 * Overrides the page-location hooks with constant answers, pairing the name hint "index" with the
 * ".html" extension and a non-mutable destination, whatever material, props or context.
 */
package eu.velvevo.kdo.doer.web

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.kdo.util.DoProps

interface IDoerIndexHtml<M: IMaterial>: IDoerPageHtml<M> {
  override fun pageFolderHint(m: M, props: DoProps?, c: DoCtx): String = ""
  override fun pageNameHint(m: M, props: DoProps?, c: DoCtx): String = "index"
  override fun pageExtension(m: M, props: DoProps?, c: DoCtx) = ".html"
  override fun pageDestUriMutable(m: M, props: DoProps?, c: DoCtx): Boolean = false
}
