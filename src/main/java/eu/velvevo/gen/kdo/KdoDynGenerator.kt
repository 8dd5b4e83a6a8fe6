package eu.velvevo.gen.kdo

import com.velvevo.src.ISrcContent
import com.velvevo.src.ISrcNode
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.dialog.IContext
import eu.velvevo.gen.IGenDynamic
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.gen.DoSiteDynMgr
import eu.velvevo.kdo.gen.IKdoStaticGen

/**
 * The KDO dynamic generator: each request builds a context and makes the one page its URL names
 * (pages live under /co/ and carry their reference in "sprf"); a URL without reference gives the
 * first page added by the start doer.
 */
open class KdoDynGenerator : KdoGenerator(), IGenDynamic {

  override val isDynGen: Boolean get() = true
  override val asStaticGen: IKdoStaticGen? get() = null
  override val destRoot: ISrcNode get() = throw ScException("A dynamic generation has no destination folder")

  override fun getPage(pContext: IContext, pDestUrl: String, pQueryString: String?): ISrcContent? {
    val ctx = pContext as KdoGenContext
    val siteMgr = DoSiteDynMgr().also { fSiteMgr = it }
    try {
      val c = DoCtx(ctx.material, this, siteMgr, ctx.classLoader, ctx)
      siteMgr.initSiteMgr(c)
      return siteMgr.makePage(startDoer(c), pDestUrl, pQueryString)
    } finally {
      fSiteMgr = null
    }
  }

  override fun generate(pContext: IContext, pDestRoot: ISrcNode) = throw ScException("A dynamic generator makes pages on request only")
}
