/*
 * A map from tag category to its list of values. Accessors read the known categories, and the
 * enums name the values the code recognizes within each category.
 */
package eu.velvevo.core.service.remotecontent.resdesc

interface IResDescTags<V:List<String>> : Map<String, V> {
  val web: List<String>?
    get() = get("web")
  val body: List<String>?
    get() = get("body")
  val quality: List<String>?
    get() = get("quality")
  val dist: List<String>?
    get() = get("dist")
  val standard: List<String>?
    get() = get("standard")

  enum class Web {
    embeddable, site, image, audio, video, binary, pdf, editor;
    // Null when desc, its tags or the "web" entry is absent; otherwise it reports whether this
    // constant's name appears in that list.
    fun match(desc: IResDescCommons?): Boolean? = desc?.tags?.web?.contains(name)
  }

  enum class Body(val size:Int) {
    poster(10), metas(20), `abstract`(30), short(40), full(50);
    companion object{
      /**
       * values() follows declaration order from poster to full. For body ["metas","full"],
       * biggestBody gives full and shortestBody gives metas.
       */
      fun biggestBody(desc:IResDescCommons?):Body?{
        return desc?.tags?.body?.let{ vb->Body.values().findLast{vb.contains(it.name)}}
      }
      fun shortestBody(desc:IResDescCommons?):Body?{
        return desc?.tags?.body?.let{ vb->Body.values().find{vb.contains(it.name)}}
      }
    }
  }

  enum class Quality(val size:Int) {
    adapt(0), lowest(10), fair(20), highest(30);
  }

  enum class Dist {
    online, offline
  }

  enum class Standard {
    scorm12, scorm2004
  }

  companion object {
    /**
     * Gives the position of the first candidate found in the set, so earlier candidates win and a
     * lower result is better. For example, set {"b","c"} with candidates ("a","c","b") gives 1. A
     * null set, or no match, gives Int.MAX_VALUE, which sorts last.
     */
    fun bestIdx(inSet: Set<String>?, vararg value: String): Int {
      if (inSet == null) return Int.MAX_VALUE
      for ((i, v) in value.withIndex()) if (inSet.contains(v)) return i
      return Int.MAX_VALUE
    }
  }
}
