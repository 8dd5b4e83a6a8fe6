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
