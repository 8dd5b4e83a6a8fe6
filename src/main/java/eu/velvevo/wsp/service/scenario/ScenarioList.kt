package eu.velvevo.wsp.service.scenario

import java.util.ArrayList

/**
 * Une simple extension de [ArrayList] qui type les propriétés et garantit l'unicité si on ajoute une propriété d'un type spécifique avec [ScenarioList.getOrAddType].
 */
class ScenarioList<E> : ArrayList<E>() {
	/**
	 * Ajoute une propriété d'un type spécifique (en supposant que cela n'a pas déjà été fait).
	 * Cela permet de garantir l'unicité des propriétés libellées par leur classe/type.
	 * @param P le type de propriété à ajouter
	 * @return la propriété récupérée dans la liste s'il s'en y avait déjà une, ce qu'on a ajouté sinon.
	 */
	inline fun <reified P:E> getOrAddType(): P = getOrAddType(P::class.java)
	fun <P:E> getOrAddType(c: Class<P>): P {
		// Returns the first element that is an instance of c, subclasses included. Otherwise c
		// needs a public no-argument constructor, and the new instance is appended.
		return (firstOrNull { c.isInstance(it) } ?: c.getConstructor().newInstance().also { add(it) }) as P
	}
}
