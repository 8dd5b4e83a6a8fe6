package eu.velvevo.kdo.doer.binaries

interface IRemoteDescTags<V : List<String>> : Map<String, V> {

  val web: List<String>? get() = get("web")
  val body: List<String>? get() = get("body")
  val quality: List<String>? get() = get("quality")
  val dist: List<String>? get() = get("dist")
  val standard: List<String>? get() = get("standard")

  /**
   * Permet de qualifier son format.
   */
  enum class Web : IRemoteDescTag {
    // Constant names are the exact strings matched in tags, so renaming one changes which
    // resources match.
    embeddable, site, image, audio, video, binary, pdf, editor;
    override val family get() = "web"
  }

  /**
   * Tags pour qualifier le body de la ressource
   */
  enum class Body : IRemoteDescTag {
    /**
     * Declaration order runs from smallest to largest body. biggestBody and shortestBody rely on
     * it.
     */
    poster, metas, abstract, short, full;
    override val family get() = "body"

    companion object {
      /**
       * For ["metas","full"], biggestBody gives full and shortestBody gives metas. The result is
       * null when r, its body list or any matching name is missing.
       */
      fun biggestBody(r: IRemoteDescCommons?) = r?.tags?.body?.let { values().findLast { t -> t.name in it } }
      fun shortestBody(r: IRemoteDescCommons?) = r?.tags?.body?.let { values().find { t -> t.name in it } }
    }
  }

  /**
   * Qualite d'un body ou d'une dist.
   */
  enum class Quality(val size: Int) : IRemoteDescTag {
    adapt(0), lowest(10), fair(20), highest(30);
    override val family get() = "quality"
  }

  /**
   * Mode de distribution de la ressource, soit online soit offline
   */
  enum class Dist : IRemoteDescTag {
    online, offline;
    override val family get() = "dist"
  }

  enum class Standard : IRemoteDescTag {
    scorm12, scorm2004;
    override val family get() = "standard"
  }
}
