/*
 * Writes JSON events to an Appendable by forwarding each call to a JsonSerial subclass, whose
 * value start and end hooks are reached through directives.
 */
package eu.velvevo.kdo.doout

import eu.velvevo.commons.syntax.json.JsonSerial
import eu.velvevo.kdo.doer.IDoFragment
import eu.velvevo.kdo.doer.IDoJson

open class DoJsonToAppendable<T:Appendable>(out: T): IDoJson {
  // Exposes the value start/end hooks of JsonSerial.
  class JsonSer<T:Appendable>(out: T): JsonSerial(out) {
    public override fun onStartVal() = super.onStartVal()
    public override fun onEndVal() = super.onEndVal()
  }
  val ser: JsonSer<T> = JsonSer(out)

  /**
   * Casts back to T, the type given to the constructor.
   */
  val out: T get() = ser.appendable as T

  override fun key(k: CharSequence): IDoJson {
    ser.k(k)
    return this
  }

  override fun str(t: CharSequence) {ser.str(t); }

  override fun str(content: ((CharSequence) -> Unit) -> Unit) {
    // Each chunk the caller produces is appended into the string the serializer is writing.
    ser.str { a -> content { a.append(it) } }
  }

  override fun nul() {ser.nuLL()}

  override fun num(n: Number) {ser.num(n)}

  override fun bool(v: Boolean) {ser.bool(v)}

  override fun startObj() {ser.startObj()}

  override fun endObj() {ser.endObj()}

  override fun startArr() {ser.startArr()}

  override fun endArr() {ser.endArr()}

  override fun directive(command: Any) {
    // The three checks are independent, and the two marker commands are matched by identity
    // against the IDoJson objects.
    if (command is IDoFragment)
      command.publish(out)
    if (command === IDoJson.startValDirective)
      ser.onStartVal()
    if (command === IDoJson.endValDirective)
      ser.onEndVal()
  }

  override fun close() {
    val out = ser.appendable
    if (out is AutoCloseable)
      out.close()
  }

  companion object {
    fun serialize(obj: Any?) : String {
      // Buffers the whole output in memory and returns it as a string.
      val doer = DoJsonToAppendable(StringBuilder())
      doer.any(obj)
      return doer.out.toString()
    }
  }
}
