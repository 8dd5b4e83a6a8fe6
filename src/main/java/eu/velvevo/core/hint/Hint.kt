/*
 * Base for hints that serialize to JSON. publish opens one object and writes the type, then the
 * subclass anchor fields, then the shared properties, then the subclass metadata, always in that
 * order. Subclasses fill the anchor and metadata hooks and supply msgType.
 */
package eu.velvevo.core.hint

import eu.velvevo.commons.syntax.json.IJsonSerial

abstract class Hint(override val label: String, override val familyKey: String, val vars: Map<String, Any?>? = null) : IHint {
  override var hintId: Int = 0
  override var ignore: Boolean = false
  abstract val msgType:String
  override fun publish(json: IJsonSerial) {
    json.obj {
      k("type").str(msgType)
      publishAnchor(this)
      publishProps(this)
      publishMetas(this)
    }
  }

  open fun publishAnchor(json: IJsonSerial) {}
  protected open fun publishProps(json: IJsonSerial) {
    json.k("hintId").num(hintId)
    json.k("family").str(familyKey)
    json.k("label").str(label)
    // vars is written only when non-null, and ignore only when true.
    vars?.also { json.k("vars").obj(it) }
    if(ignore) json.k("ignore").bool(true)
  }
  protected open fun publishMetas(json: IJsonSerial) {}

  /**
   * The hintId and vars play no part in equality. msgType is compared by reference.
   */
  override fun equals(other: Any?): Boolean {
    return if(other is Hint)
      (other.label == this.label && other.ignore == this.ignore
            && other.familyKey == this.familyKey && other.msgType === this.msgType)
    else false
  }

  /**
   * Only label is hashed, which is enough because equal hints always share a label.
   */
  override fun hashCode(): Int = label.hashCode()
}
