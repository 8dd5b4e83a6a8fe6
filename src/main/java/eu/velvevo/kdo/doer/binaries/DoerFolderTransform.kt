/*
 * Gives a folder doer its root node by transforming the page's content source into a node with
 * fixed parameters. On any exception it publishes the error and returns a SrcNodeNull in place of
 * the node.
 */
package eu.velvevo.kdo.doer.binaries

import com.velvevo.src.feature.transform.SrcFeatureTransform
import com.velvevo.src.helpers.util.SrcNodeNull

import eu.velvevo.commons.log.LogMgr
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IBinary
import eu.velvevo.src.transform.TfmParams

open class DoerFolderTransform<M : IBinary>(val tfmParams: TfmParams) : DoerFolder<M>() {

  override protected fun rootSrc(page: IDoSitePage<M>, c: DoCtx) =
      try {
        SrcFeatureTransform.transformAsNode(page.material.contentSrc, tfmParams, false)
      }
      catch (e: Exception) {
        LogMgr.publishException(e)
        SrcNodeNull()
      }


}
