package eu.velvevo.kdo.doer

/** Permet de sérialiser l'objet en json. */
interface IDoJsonisable {
  /**
   * Called by IDoJson.any in place of the toString text fallback.
   */
  fun toJson(json: IDoJson)
}
