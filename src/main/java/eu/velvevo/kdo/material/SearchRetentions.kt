package eu.velvevo.kdo.material

import java.util.IdentityHashMap

/**
 * Récepteur de resultat pour les recherches
 */
class SearchRetentions<S : IMaterial> : IdentityHashMap<Search<S>, List<S>>()
