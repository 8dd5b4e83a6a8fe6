package eu.velvevo.kdo.material

/** Sert à implémenter un ensemble de composantes d'une même meta  */
class CompSet<P : IPart> : ArrayList<P>() {
  /**
   * Null parts are skipped, so the set never holds null.
   */
  fun addPart(p: P?) {
    p?.also { super.add(it) }
  }
}
