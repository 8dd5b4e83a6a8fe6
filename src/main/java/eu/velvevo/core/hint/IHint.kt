package eu.velvevo.core.hint

import eu.velvevo.commons.syntax.json.IJsonSerial

/**
 * A hint shown to the user about a content: a label in a family, published as a JSON object.
 */
interface IHint {
  val label: String
  val familyKey: String
  var hintId: Int
  var ignore: Boolean

  fun publish(json: IJsonSerial)
}

/**
 * Attribute of a content element listing the hints to ignore in it, as a query string of
 * family=value pairs (e.g. <code>spell=…</code>, the ignored term serialized as CDM).
 */
const val HINT_IGNORE_ATT = "hintIgnore"
