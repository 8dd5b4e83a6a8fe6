/*
 * Transforms each binary page and writes it to the page's binary output, with parameters that a
 * subclass supplies per material and context through tfmParams. That method is called once in
 * doPage and again in pageExtension.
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

abstract class DoerBinaryTransformDyn<M : IBinary> : DoerBinary<M>() {

  abstract fun tfmParams(m: M, c: DoCtx): TfmParams

  override fun doPage(page: IDoSitePage<M>, out: IDoOut, c: DoCtx) {
    try {
      SrcFeatureTransform.transformContent(page.material.contentSrc, tfmParams(page.material, c)).writeIn(out.asBinary())
    }
    catch (e: Exception) {
      // Errors are published and swallowed, so the caller goes on.
      LogMgr.publishException(e)
    }
  }

  override fun pageExtension(m: M, props: DoProps?, c: DoCtx): String {
    // The parameters are computed once here so the transform lookup and its extension use the same
    // value.
    val tfm = tfmParams(m, c)
    return SrcFeatureTransform.getTransformMgr(m.contentSrc).getTransform(tfm)?.getFileExtension(tfm) ?: ""
  }



}
