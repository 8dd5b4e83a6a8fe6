package eu.velvevo.gen.kdo

import com.velvevo.m.ge.generator.ISkin
import com.velvevo.src.ISrcNode
import eu.velvevo.commons.util.lang.ScException
import eu.velvevo.core.dialog.IContext
import eu.velvevo.gen.IGenStatic
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.IDoerStart
import eu.velvevo.kdo.gen.DoSiteMgrBase
import eu.velvevo.kdo.gen.DoSiteStaticMgr
import eu.velvevo.kdo.gen.IKdoGenInternal
import eu.velvevo.kdo.gen.IKdoStaticGen

/**
 * The KDO static generator: runs the start doer named by the property [GENPROP_startDoer] on the
 * material of a [KdoGenContext], then writes the pages it added under the destination folder.
 * Page URLs are relative to the page being written, so the site can be read from any folder.
 */
open class KdoGenerator : IGenStatic, IKdoGenInternal, IKdoStaticGen {

  companion object {
    const val GENPROP_startDoer = "kdo.startDoer"
  }

  protected var fPubRoot: ISrcNode? = null
  protected var fDestRoot: ISrcNode? = null
  protected var fSiteMgr: DoSiteMgrBase? = null
  protected val fProperties = HashMap<String, Any>()
  var skins: Map<String, ISkin> = emptyMap()

  override val pubRoot: ISrcNode get() = fPubRoot ?: throw ScException("No publication root")
  override val destRoot: ISrcNode get() = fDestRoot ?: throw ScException("No generation running")
  override val isDynGen: Boolean get() = false
  override val asStaticGen: IKdoStaticGen? get() = this

  override fun setPubRoot(pPubRoot: ISrcNode) { fPubRoot = pPubRoot }
  override fun setMapSkins(pSkins: Map<String, ISkin>) { skins = pSkins }

  fun setProperty(key: String, value: Any) { fProperties[key] = value }
  override fun getProperty(key: String): Any? = fProperties[key]
  override fun getProperties(): Iterator<MutableMap.MutableEntry<String, Any>> = fProperties.entries.iterator()
  override fun parentGenDest(): ISrcNode? = null

  override fun isDestUriSkipped(destUri: String): Boolean = false

  /** The URL of destUri seen from the folder of the page being written ("/a/b.html" from "/a/c/d.html" gives "../b.html"). */
  override fun resolveDestUri2DestUrl(destUri: String?): String {
    val target = destUri ?: return ""
    val from = fSiteMgr?.doingPage?.destUri ?: return target.removePrefix("/")
    val fromDirs = from.removePrefix("/").split('/').dropLast(1)
    val toParts = target.removePrefix("/").split('/')
    var common = 0
    while (common < fromDirs.size && common < toParts.size - 1 && fromDirs[common] == toParts[common]) common++
    return "../".repeat(fromDirs.size - common) + toParts.drop(common).joinToString("/")
  }

  override fun generate(pContext: IContext, pDestRoot: ISrcNode) {
    val ctx = pContext as KdoGenContext
    fDestRoot = pDestRoot
    val siteMgr = DoSiteStaticMgr().also { fSiteMgr = it }
    try {
      val c = DoCtx(ctx.material, this, siteMgr, ctx.classLoader, ctx)
      siteMgr.initSiteMgr(c)
      val start = startDoer(c)
      start.initCtx(ctx.material, c)
      start.start(ctx.material, c)
      siteMgr.makePages()
    } finally {
      fSiteMgr = null
      fDestRoot = null
    }
  }

  protected fun startDoer(c: DoCtx): IDoerStart {
    val startName = getProperty(GENPROP_startDoer)?.toString() ?: throw ScException("Generator property '$GENPROP_startDoer' not set")
    return c.doer<IDoerStart>(startName) ?: throw ScException("Start doer not found: $startName")
  }

  override fun reset() {
    fDestRoot = null
    fSiteMgr = null
  }
}
