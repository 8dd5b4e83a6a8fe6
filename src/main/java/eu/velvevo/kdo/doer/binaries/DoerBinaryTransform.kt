/*
 * Writes each binary page as its content source run through one fixed set of transform parameters,
 * and takes the page's file extension from the same transform unless sameExt keeps the inherited
 * extension.
 */
package eu.velvevo.kdo.doer.binaries

import com.velvevo.src.feature.transform.SrcFeatureTransform

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoOut
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IBinary
import eu.velvevo.kdo.util.DoProps
import eu.velvevo.src.transform.TfmParams

open class DoerBinaryTransform<M : IBinary>(val tfmParams: TfmParams, val sameExt: Boolean = false) : DoerBinary<M>() {

  override fun doPage(page: IDoSitePage<M>, out: IDoOut, c: DoCtx) {
    try {
      SrcFeatureTransform.transformContent(page.material.contentSrc, tfmParams).writeIn(out.asBinary())
    }
    catch (e: Exception) {
      // The exception is published and not rethrown, so one failing page does not abort the
      // caller.
      LogMgr.publishException(e)
    }
  }

  override fun pageExtension(m: M, props: DoProps?, c: DoCtx): String {
    // If no transform matches the parameters, the extension comes back blank.
    return if (sameExt) super.pageExtension(m, props, c) else SrcFeatureTransform.getTransformMgr(m.contentSrc).getTransform(tfmParams)?.getFileExtension(tfmParams) ?: ""
  }



}
