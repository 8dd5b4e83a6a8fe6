/*
 * Maps binary-transform pages to and from string references encoded as CDM objects, and caches
 * pages per material, transform parameters and extension flag. pageToRef writes t (material class
 * name), m (global id), p (transform parameters) and optionally e; pageFromRef parses these back,
 * resolves the material and registers a page backed by a DoerBinaryTransform. getOrAddPage and
 * getPage share the same map, so a page built from a reference is found later by those calls.
 */
package eu.velvevo.kdo.doer.binaries

import eu.velvevo.commons.syntax.cdm.CdmParser
import eu.velvevo.commons.syntax.cdm.CdmSerializer
import eu.velvevo.commons.syntax.cdm.ICdmHandler
import eu.velvevo.kdo.doer.DoCtx
import eu.velvevo.kdo.doer.DoerCtx
import eu.velvevo.kdo.doer.IDoerPageCtrl
import eu.velvevo.kdo.dosite.IDoSitePage
import eu.velvevo.kdo.material.IBinary
import eu.velvevo.kdo.material.IMaterial
import eu.velvevo.src.transform.TfmParams

import java.util.HashMap

open class DoerBinaryTransformPageCtrl : DoerCtx(), IDoerPageCtrl {

  open override fun pageFromRef(ref: String, queryString: String?, endPath: String?, c: DoCtx): IDoSitePage<*>? {
    val h = CdmHandler()
    with(CdmParser.getPooledParser()) {
      parse(ref, h)
      CdmParser.freePooledParser(this)
    }
    val binary : IBinary? = h.m?.let{ c.resolveMaterialGlobalId(it) }?.let{ (it as? IBinary) }
    // A page is made only when the material resolves to a binary whose runtime class name equals t
    // and p is present; otherwise the result is null.
    if(binary != null && binary::class.java.name == h.t) {
      h.p?.let {
        val page = c.siteMgr.addPage(binary,  DoerBinaryTransform(TfmParams.newTfmParamsByQueryString(it, null), h.e), this)
        map.put(Key(binary, it, h.e), page)
        return page
      }
    }
    return null
  }

  open override fun pageToRef(page: IDoSitePage<*>, c: DoCtx): String  =
      with(page.doer as DoerBinaryTransform<*>) {
        CdmSerializer().run {
          startObject("")
          property("t", page.material::class.java.name)
          property("m", page.material.globalId)
          property("p", tfmParams.toString())
          // e is written only when true; the handler sets e on seeing the property at all,
          // whatever its value.
          if(sameExt) property("e", true)
          endObject()
          appendable.toString()
        }
      }

  fun <M: IBinary> getOrAddPage(mRoot: M, pageDoer: DoerBinaryTransform<M>, onAdded : ((IDoSitePage<M>) -> Unit)? = null): IDoSitePage<M>  {
    val k = Key(mRoot, pageDoer.tfmParams.toString(), pageDoer.sameExt)
    // A cached page is reused; otherwise a new page is added, cached under the key and passed once
    // to onAdded.
    return map.get(k) as? IDoSitePage<M> ?: c.siteMgr.addPage(mRoot, pageDoer, this, null).also { page ->
      map.put(k, page as IDoSitePage<IBinary>)
      onAdded?.invoke(page)
    }
  }

  fun <M: IBinary> getPage(mRoot: M, pageDoer: DoerBinaryTransform<M>): IDoSitePage<M>? {
    return map.get(Key(mRoot, pageDoer.tfmParams.toString(), pageDoer.sameExt)) as IDoSitePage<M>?
  }

  protected val map = HashMap<Key, IDoSitePage<IBinary>>()

  protected class Key(val m: IMaterial, val tfmParams : String, val sameExt : Boolean = false) {
    override fun equals(other: Any?): Boolean = when {
      other is Key -> m === other.m && tfmParams == other.tfmParams && sameExt == other.sameExt
      else -> false
    }

    // Material is compared by identity, and sameExt is left out of the hash, so keys differing
    // only in it share a bucket.
    override fun hashCode(): Int = m.hashCode() + tfmParams.hashCode()
  }

  protected class CdmHandler : ICdmHandler {
    var t : String? = null
    var m : String? = null
    var p : String? = null
    var e : Boolean = false
    override fun startObject(pName: CharSequence?) { }
    override fun property(name: CharSequence?, v: Any?) {
      when (name) {
        "t" -> t = v?.toString()
        "m" -> m = v?.toString()
        "p" -> p = v?.toString()
        "e" -> e = true
      }
    }
    override fun endObject() { }
    override fun startArray(pName: CharSequence?) { }
    override fun endArray() { }
  }

}
