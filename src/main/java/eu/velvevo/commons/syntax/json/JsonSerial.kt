package eu.velvevo.commons.syntax.json

/**
 * The IJsonSerial writer over an Appendable.
 * Its status tells where the next value goes: [SerialStatus.start] before a value (no separator),
 * [SerialStatus.ended] after a top value, in an object or an array. Subclasses that write values of
 * their own (raw expressions) call [onStartVal] before and [onEndVal] after them, and can open nested
 * levels with [pushStatus] / [popStatus].
 */
open class JsonSerial(out: Appendable = StringBuilder()) : IJsonSerial {

   enum class SerialStatus { start, ended, inObj, inArr }

   protected val serializer = JsonSerializer(out)

   private val statusStack = ArrayList<SerialStatus>()

   var currentStatus: SerialStatus = SerialStatus.start

   val appendable: Appendable
      get() = serializer.appendable

   val out: Appendable
      get() = serializer.appendable

   /** Writes the separator a new value needs here. */
   protected open fun onStartVal() {
      serializer.startRawValue()
   }

   /** A value written at start level ends it. */
   protected open fun onEndVal() {
      if (currentStatus == SerialStatus.start) currentStatus = SerialStatus.ended
   }

   /** Opens a level without writing a bracket: inArr and inObj separate their values by commas, start does not. */
   fun pushStatus(s: SerialStatus) {
      statusStack.add(currentStatus)
      currentStatus = s
      serializer.pushLevel(s == SerialStatus.inArr || s == SerialStatus.inObj)
   }

   fun popStatus() {
      serializer.popLevel()
      currentStatus = statusStack.removeAt(statusStack.size - 1)
   }

   override fun str(str: CharSequence?) {
      serializer.valString(str)
      onEndVal()
   }

   override fun str(body: (Appendable) -> Unit) {
      serializer.startString()
      body(serializer.escapingAppendable())
      serializer.endString()
      onEndVal()
   }

   override fun bool(b: Boolean) {
      serializer.valBoolean(b)
      onEndVal()
   }

   override fun nuLL() {
      serializer.valNull()
      onEndVal()
   }

   override fun num(n: Number) {
      serializer.valNumber(n)
      onEndVal()
   }

   override fun k(k: CharSequence): IJsonSerial {
      serializer.key(k.toString())
      return this
   }

   override fun reset() {
      serializer.reset(serializer.appendable)
      statusStack.clear()
      currentStatus = SerialStatus.start
   }

   override fun startObj() {
      serializer.startObject()
      statusStack.add(currentStatus)
      currentStatus = SerialStatus.inObj
   }

   override fun endObj() {
      serializer.endObject()
      currentStatus = statusStack.removeAt(statusStack.size - 1)
      onEndVal()
   }

   override fun startArr() {
      serializer.startArray()
      statusStack.add(currentStatus)
      currentStatus = SerialStatus.inArr
   }

   override fun endArr() {
      serializer.endArray()
      currentStatus = statusStack.removeAt(statusStack.size - 1)
      onEndVal()
   }

   override val oldApi: IJsonSerializer
      get() = serializer
}
