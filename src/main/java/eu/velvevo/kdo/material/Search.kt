package eu.velvevo.kdo.material

import com.velvevo.src.feature.search.SrcFeatureSearch
import eu.velvevo.commons.util.xml.firstElt
import eu.velvevo.kdo.doer.DoCtx
import org.w3c.dom.Element

/**
 * Classe de base/globale pour tout ce qui est recherche vers d'autres matières
 * @param allowed Les classes de matières autorisées par la recherche
 * @param where L'élément doit contenir une requête, peut être remplacé par un élément qui contient ces paramètres. Reco = `sc:where`
 */
abstract class Search<S : IMaterial>(parent: IMaterial, node: Element?, override val allowed: Array<out Class<out IMaterial>>, override val where: Element? = node?.firstElt("sc:where")) : Material(parent, node), ISearch<S> {

  /**
   * Search targets are never reported as children.
   */
  override fun <T> inChildren(cb: (IMaterial) -> T?) = null
  override fun ofChildren(cb: (IMaterial) -> Unit) = Unit

  /**
   * Run the fetch and returns the target(s) if any.<br></br>
   * Will exploit / lock the context result, so the request will be run only once.<br></br>
   * @param c The context where to execute the runner (The result will be locked inside).
   * @return The targets, empty if none.
   */
  override fun targets(c: DoCtx): List<S> {
    // Results are kept per search instance in the context, compared by identity, so each query
    // runs once per context.
    val ret = c.props.getOrAdd<SearchRetentions<S>>()
    ret[this]?.also { return it }
    where?.also {
      val list = ArrayList<S>()
      try {
        SrcFeatureSearch.executeSearch(SrcFeatureSearch.parseDomRequest(it), c.start.root.srcNode).forEach {
          (c.resolveSrcNode(it.srcNode)?.multiCast(allowed) as S?)?.also { t -> list.add(t) }
        }
      } catch (e: Exception) {
        // A failing query is logged, not thrown; targets collected before the failure are still
        // stored and returned.
        c.generator.logWarning(e, "Echec à l'exécution de [cette requête](${this.buildScenariUri()})")
      }
      ret[this] = list
      return list
    }
    // Without a where element nothing is stored and the result is empty.
    return emptyList()
  }
}
