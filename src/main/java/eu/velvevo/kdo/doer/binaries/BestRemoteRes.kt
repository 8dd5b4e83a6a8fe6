/*
 * Pairs a remote resource description with an optional alternative whose path is resolved against
 * the base URL; when present, the alternative also supplies the tags and drives lookup of a
 * matching description.
 */
package eu.velvevo.kdo.doer.binaries

import eu.velvevo.kdo.doer.DoCtx

open class BestRemoteRes(val res : IRemoteDesc, val alt : IRemoteDescAlt? = null) : IRemoteDescTaggable {

  val url: String
    get() {
      alt?.let {
        return resolveUrl(res.url, it.path)
      }
      return res.url
    }

  val permaUrl: String?
    get() {
      res.permaUrl?.let {
        alt?.let { alt2 ->
          return resolveUrl(it, alt2.path)
        }
        return it
      }
      return null
    }

  /**
   * With perma set, falls back to the plain url when permaUrl is null.
   */
  fun url(perma : Boolean): String {
    if(perma) {
      return permaUrl?:url
    }
    return url
  }

  override val tags: IRemoteDescTags<*>
    get() = alt?.tags ?: res.tags


  fun asRemoteDesc(c: DoCtx): IRemoteDesc  =
    if(alt == null) {
      res
    } else {
      c.doer<DoerRemoteDescs>().getRemoteDesc(url)!!
    }

  /**
   * Equality is by identity of both res and alt, so wrappers around equal but distinct descriptors
   * differ.
   */
  override fun equals(other: Any?): Boolean {
    if(other != null) {
      (other as? BestRemoteRes)?.let {
        return alt === it.alt && res === it.res
      }
    }
    return false
  }

  override fun hashCode(): Int {
    return res.hashCode() + (alt?.hashCode()?:0)
  }

}
