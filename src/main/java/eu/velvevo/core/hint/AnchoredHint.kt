/*
 * A hint tied to one node. It publishes with type "hintAnnot" and writes the node's position array
 * under "start".
 */
package eu.velvevo.core.hint

import eu.velvevo.commons.conode.ICoNode
import eu.velvevo.commons.conode.toXa
import eu.velvevo.commons.syntax.json.IJsonSerial

open class AnchoredHint(override val anchorNode: ICoNode, label: String, familyKey: String, vars: Map<String, Any?>? = null) : Hint(label, familyKey, vars), IAnchoredHint {
  override val msgType: String
    get() = "hintAnnot"

  override fun publishAnchor(json: IJsonSerial) {
    json.k("start").arr(anchorNode.toXa())
  }
  /**
   * The node must be the same instance, not merely an equal one. The hintId and vars are ignored.
   */
  override fun equals(other: Any?): Boolean {
    return if(other is AnchoredHint)
      (other.anchorNode === this.anchorNode && other.label == this.label
              && other.ignore == this.ignore && other.familyKey == this.familyKey
              && other.msgType === this.msgType)
    else false
  }

  /**
   * Both hashed fields are compared in equals, so equal hints hash alike.
   */
  override fun hashCode(): Int = anchorNode.hashCode() + label.hashCode()
}
