/*
 * Renders a binary material as a page by copying its content source straight to the output, placed
 * in a "res" folder.
 */
package eu.velvevo.kdo.doer.binaries

import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.doer.IDoerPage
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IBinary
import eu.velvevo.kdo.util.DoProps

open class DoerBinary<M: IBinary> : IDoerPage<M> {

  override fun doPage(sitePage: IDoSitePage<M>, out: IDoOut, c: DoCtx) {
    out.fromSrc(sitePage.material.contentSrc)
  }

  open override fun pageFolderHint(m: M, props: DoProps?, c: DoCtx): String  = "res"

  override fun pageExtension(m: M, props: DoProps?, c: DoCtx): String {
    val n : String = m.contentSrc.contentName!!
    // The extension keeps the dot and starts at the last one: "a.tar.gz" yields ".gz", and a name
    // without a dot yields an empty string.
    val i = n.lastIndexOf('.')
    return if(i == -1) "" else n.substring(i, n.length)
  }

}
