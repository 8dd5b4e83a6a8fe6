package eu.velvevo.kdo.util

import eu.velvevo.commons.util.coder.RandomUtils

/**
 * Simple map contenant des paires clé/valeur.
 * - Les clés sont des identificateurs symboliques (des `anchor`)
 * - Les valeurs correspondantes sont les objets cibles associés
 */
open class AnchorsMap {

  protected val map: HashMap<String, Any> = HashMap()

  /** Compteur pour générer des anchors automatiques */
  protected var autoCounter: Int = 0

  /**
   * Retourne l'anchor associé à [target]. Si pas d'anchor existant, retourne un nouvelle anchor généré
   * automatiquement.
   */
  open fun getOrAddAnchor(target: Any, defaultAnchor: (() -> String)? = null): String {
    // The lambda runs, and buildAnchor advances the counter, only when the target has no anchor
    // yet.
    return anchor(target)
           ?: addAnchor(target, defaultAnchor?.invoke() ?: buildAnchor())
  }

  /**
   * Retourne l'anchor associé à [target]. Si pas d'anchor existant, ajoute cet anchor à la map.
   */
  open fun getOrAddAnchor(target: Any, defaultAnchor: String): String {
    return anchor(target)
           ?: addAnchor(target, defaultAnchor)
  }

  /**
   * Ajoute l'anchor [defaultAnchor] avec la target donnée. Si l'identifiant d'anchor existe déjà, le change
   * en ajoutant une valeurs numérique. Retourne l'anchor finalement utilisé.
   */
  open fun addAnchor(target: Any, defaultAnchor: String): String {
    var vAnchor = defaultAnchor
    var count = 2
    while (map.containsKey(vAnchor)) {
      // A taken anchor gets a numeric suffix starting at 2: "a", then "a:2", "a:3". Generated
      // anchors also pass through here, so they never overwrite an entry.
      vAnchor = "$defaultAnchor:${count++}"
    }
    map[vAnchor] = target
    return vAnchor
  }

  /** Retourne l'anchor associé à la [target] donnée. */
  open fun anchor(target: Any): String? {
    for (entry in map) {
      // Targets are compared by identity, not equals, with a linear scan over all entries.
      if (entry.value === target) {
        return entry.key
      }
    }
    return null
  }

  /** Retourne un nouvel identifiant d'anchor. */
  fun buildAnchor(): String {
    var vR = autoCounter++
    // Le premier caractère est pris parmi le set réduit [RandomUtils.BASE52]
    // (52 = 26 caractères dans l'alphabet * 2, avec et sans majuscule). Les suites seront prises
    // parmi un set étendu [RandomUtils.BASE62] (62 : idem mais avec les chiffres)
    return StringBuilder(3).apply {
      // Counter 0 gives BASE52[0] alone. Counter 52 gives BASE52[0] followed by BASE62[1].
      append(RandomUtils.BASE52[vR % RandomUtils.BASE52.size])
      vR /= RandomUtils.BASE52.size
      val vBase = RandomUtils.BASE62.size
      while (vR > 0) {
        append(RandomUtils.BASE62[vR % vBase])
        vR /= vBase
      }
    }.toString()
  }

}
