/*
 * Defines a streaming JSON writer: implementers supply primitive writes, keys and start/end
 * callbacks, and the default methods build arrays, objects and keyed values on them. `any` picks a
 * writer by runtime type and recurses through collections, arrays and maps.
 */
package eu.velvevo.commons.syntax.json

interface IJsonSerial {

   fun str(str: CharSequence?)
   fun str(body: (Appendable) -> Unit)
   fun bool(b: Boolean)
   fun nuLL()
   fun num(n: Number)

   fun k(k: CharSequence): IJsonSerial
   /**
    * When the value is null, neither the key nor the value is written, so the pair is left out
    * rather than written as null.
    */
   fun kStr(k: CharSequence, str: CharSequence?) {
      str?.also { k(k).str(str) }
   }
   fun kNum(k: CharSequence, n: Number?) {
      n?.let { k(k).num(n) }
   }

   fun arr(body: (IJsonSerial.() -> Unit)?) {
      startArr()
      body?.invoke(this)
      endArr()
   }
   fun arr(a: Array<out Any?>) {
      startArr()
      a.forEach { any(it) }
      endArr()
   }
   fun arr(a: Collection<*>) {
      startArr()
      a.forEach { any(it) }
      endArr()
   }
   fun obj(body: (IJsonSerial.() -> Unit)?) {
      startObj()
      body?.invoke(this)
      endObj()
   }
   fun obj(m: Map<*, *>) {
      startObj()
      // A null key becomes the text "null" through toString.
      m.entries.forEach { entry -> k(entry.key.toString()); any(entry.value) }
      endObj()
   }

   fun any(d: Any?) {
      when {
         // Collection, Array and Map are checked before IJsonisable, so a value that is both is
         // written by its container shape.
         d == null || d == Unit   -> nuLL()
         d is CharSequence        -> str(d)
         d is Collection<*>       -> arr(d)
         d is Array<*>            -> arr(d)
         d is Map<*, *>           -> obj(d)
         d is Number              -> num(d)
         d is Boolean             -> bool(d)
         d is IJsonisable         -> d.writeJson(oldApi)
         else                     -> str(d.toString())
      }
   }

   /**
    * Réinitialise le serializer pour l'utiliser à nouveau
    */
   fun reset()


   //=== CALLBACKS DESTINES A L'ANCIENNE API ===
   fun startObj()
   fun endObj()
   fun startArr()
   fun endArr()
   val oldApi: IJsonSerializer
}
