package eu.velvevo.commons.syntax.json

/**
 * The IJsonSerial writer over an Appendable.
 */
open class JsonSerial(out: Appendable) : IJsonSerial {

   protected val serializer = JsonSerializer(out)

   val appendable: Appendable
      get() = serializer.appendable

   override fun str(str: CharSequence?) {
      serializer.valString(str)
   }

   override fun str(body: (Appendable) -> Unit) {
      serializer.startString()
      body(serializer.escapingAppendable())
      serializer.endString()
   }

   override fun bool(b: Boolean) {
      serializer.valBoolean(b)
   }

   override fun nuLL() {
      serializer.valNull()
   }

   override fun num(n: Number) {
      serializer.valNumber(n)
   }

   override fun k(k: CharSequence): IJsonSerial {
      serializer.key(k.toString())
      return this
   }

   override fun reset() {
      serializer.reset(serializer.appendable)
   }

   override fun startObj() {
      serializer.startObject()
   }

   override fun endObj() {
      serializer.endObject()
   }

   override fun startArr() {
      serializer.startArray()
   }

   override fun endArr() {
      serializer.endArray()
   }

   override val oldApi: IJsonSerializer
      get() = serializer
}
