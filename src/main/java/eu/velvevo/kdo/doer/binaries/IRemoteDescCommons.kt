package eu.velvevo.kdo.doer.binaries

import eu.velvevo.kdo.doer.DoCtx

/**
 * Informations communes à la description de la ressource elle-même et aux descriptions de ses alternatives
 */
interface IRemoteDescCommons : IRemoteDescTaggable {

  /**
   * Renvoie la {@link BestRemoteRes} correspondant à cette description
   * @param owner Le descripteur de ressource attaché à cette alternative
   */
  fun asBestRemoteRes(owner: IRemoteDesc): BestRemoteRes

  /**
   * Calcul et cache l'IRemoteDesc associé à cette alternative
   */
  fun asRemoteDesc(owner: IRemoteDesc, c: DoCtx): IRemoteDesc

  /** S'il s'agit d'un Alt renvoie le descripteur associé */
  fun asRemoteDesc(): IRemoteDesc? = null

  /** Test rapide de la présence du tag demandé */
  fun has(tag: IRemoteDescTag): Boolean = tags[tag.family]?.contains(tag.name) ?: false

  /** Test rapide de la présence de tous les tags demandés */
  fun hasAll(vararg tag: IRemoteDescTag) = tag.all { has(it) }

  /** Test rapide de la présence d'au moins un des tags demandé */
  fun hasAny(vararg tag: IRemoteDescTag) = tag.any { has(it) }

}
