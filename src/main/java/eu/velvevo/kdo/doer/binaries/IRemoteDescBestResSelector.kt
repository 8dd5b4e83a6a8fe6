package eu.velvevo.kdo.doer.binaries

interface IRemoteDescBestResSelector {

  /**
   * Selectionne la meilleure ressource entre le candidat et la meilleure ressource deja trouvee
   * @param candidate Candidat dont on evaluera l'eligibilite
   * @param bestFound Meilleure ressource trouvee jusqu'ici, null si aucune ressource n'a encore ete trouvee
   * @return la ressource a utiliser parmi candidate et bestFound.
   */
  fun selectBest(candidate: IRemoteDescCommons, bestFound: IRemoteDescCommons?) : IRemoteDescCommons?

  class OrderedTags<E : IRemoteDescTag>(vararg val tag: E) : IRemoteDescBestResSelector {
    override fun selectBest(candidate: IRemoteDescCommons, bestFound: IRemoteDescCommons?): IRemoteDescCommons? =
      when {
        // A candidate carrying none of the listed tags is never chosen; bestFound, possibly null,
        // is returned unchanged.
        !candidate.hasAny(*tag) -> bestFound
        bestFound == null -> candidate
        else -> {
          // The first tag, in the listed order, that exactly one of the two carries decides. With
          // (pdf, site), a pdf-tagged bestFound beats a site-only candidate. If they agree on
          // every tag, bestFound is kept.
          tag.forEach { t1 ->
            tag.forEach { t2 ->
              val c = candidate.has(t2)
              val b = bestFound.has(t2)
              if(c != b) return if(c) candidate else bestFound
            }
          }
          bestFound
        }
      }
  }

  class Prefer(val prefer: IPrefer? = null) : IRemoteDescBestResSelector {
    override fun selectBest(candidate: IRemoteDescCommons, bestFound: IRemoteDescCommons?) =
      when {
        // With no prefer, or when prefer returns null, the first resource found is kept.
        bestFound == null -> candidate
        else -> prefer?.prefer(candidate, bestFound) ?: bestFound
      }
  }

  class RequirePrefer(val require: Array<IRequire>, val prefer: IPrefer? = null) :
    IRemoteDescBestResSelector {
    override fun selectBest(candidate: IRemoteDescCommons, bestFound: IRemoteDescCommons?): IRemoteDescCommons? =
      when {
        // The candidate must pass every require. An empty array accepts all candidates.
        !require.all { it.require(candidate) } -> bestFound
        bestFound == null -> candidate
        else -> prefer?.prefer(candidate, bestFound) ?: bestFound
      }
  }

  fun interface IRequire {
    fun require(candidate: IRemoteDescCommons): Boolean
  }

  fun interface IPrefer {
    fun prefer(c1: IRemoteDescCommons, c2: IRemoteDescCommons): IRemoteDescCommons?
  }

  class PreferTag<E : IRemoteDescTag>(vararg val tag: E) : IPrefer {
    override fun prefer(c1: IRemoteDescCommons, c2: IRemoteDescCommons): IRemoteDescCommons? =
      tag.firstNotNullOfOrNull {
        val v1 = c1.has(it)
        val v2 = c2.has(it)
        // Returns null when neither resource wins on any tag, letting the caller keep its default.
        if (v1 != v2) if (v1) c1 else c2 else null
      }
  }
}
