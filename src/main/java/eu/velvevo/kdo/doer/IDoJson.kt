package eu.velvevo.kdo.doer

/**
 * Interface de génération de contenu json.
 *
 * Pour écrire la valeur d'une propriété json, il suffit de tracer en json, 1 valeur json.
 * Une valeur json peut être soit une primitive json (null, number, str, bool) soit un array, soit un objet, soit toute valeur renvoyant
 * a une valeur json comme par exemple un appel de fonction.
 *
 * Dans tous les cas, il faut toujours tracer une valeur json complète qu'elle soit "atomique" ou "composite".
 */
interface IDoJson : IDoSerializer {

   /**
    * Trace la clé d'une propriété d'un objet json.
    */
   fun key(k: CharSequence): IDoJson

   /**
    * Trace une valeur `String` Json, i.e. une chaine entourée de `"`.
    * _Code Kotlin_ -> `json.str("toto")` &nbsp;&nbsp;&nbsp; _JSON_ -> `"toto"`
    *
    * @param t String à sérialiser comme une valeur `String`.
    */
   fun str(t: CharSequence)

   /**
    * Trace une valeur `String` Json, i.e. une chaine entourée de `"`.
    * La séquence de chaine est calculée à la volée via le lambda.
    *
    * _Code Kotlin_ -> `json.str{out->out("toto")}` &nbsp;&nbsp;&nbsp; _JSON_ -> `"toto"`
    *
    * @param content lambda prenant en paramètre une fonction `out` permettant d'ajouter chaque tronçon de la chaine.
    */
   fun str(content: ((CharSequence) -> Unit) -> Unit)

   /**
    * Trace une valeur `String` Json dont le contenu est écrit par [cb] dans un [Appendable].
    */
   fun strTo(cb: (Appendable) -> Unit) {
      // This adapts Appendable to the out callback, so cb can write the string in pieces without
      // building it first.
      str { out ->
         cb(object : Appendable, CharSequence {
            // This one-char buffer is shared: append(c) overwrites it and passes this object to
            // out. out must read the char before the next append(Char).
            private var char: Char = ' '
            override fun append(csq: CharSequence?): Appendable {
               // A null csq writes nothing.
               if (csq != null) out(csq)
               return this
            }

            override fun append(csq: CharSequence?, start: Int, end: Int): Appendable {
               // Only the given range is passed on. For example, append("abcdef", 1, 3) sends
               // "bc".
               if (csq != null) out(csq.subSequence(start, end))
               return this
            }

            override fun append(c: Char): Appendable {
               char = c
               out(this)
               return this
            }

            // The length is always 1: this object only ever exposes the last appended char.
            override val length: Int
               get() = 1

            override fun get(index: Int): Char {
               if (index == 0) return char
               else throw IndexOutOfBoundsException(index)
            }

            override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
               // Any range that covers index 0 returns this object, and every other range is
               // empty. For example, subSequence(0, 1) is this, and subSequence(1, 1) is "".
               return if (startIndex <= 0 && endIndex >= 1) this else ""
            }

         })
      }
   }

   /**
    * Trace `null` comme valeur json.
    */
   fun nul()

   /**
    * Trace une valeur json `Number` comme valeur json numérique.
    *
    * @param n objet `Number` contenant la valeur à tracer comme un nombre json.
    */
   fun num(n: Number)

   /**
    * Trace une valeur json `Boolean`, soit `true` ou le mot clé `false`.
    *
    * @param v booléen, si `true` trace le mot clé `true` sinon le mot clé `false`.
    */
   fun bool(v: Boolean)

   /**
    * Trace un tableau Json dont les éléments sont tracés via [any].
    *
    * @param a `Array` de n'importe quel objet java.
    */
   fun arr(a: Array<out Any?>) {
      // Each element goes through any, so nested arrays, collections and maps become nested json
      // values.
      startArr()
      for (x in a) {
         any(x)
      }
      endArr()
   }

   /**
    * Trace un tableau Json dont les éléments de la `Collection` sont tracés via [any].
    *
    * @param a `Collection` contenant un ensemble d'objets java tracés avec [any]
    */
   fun arr(a: Collection<*>) {
      startArr()
      for (x in a) {
         any(x)
      }
      endArr()
   }

   /**
    * Trace un objet Json dont les entrées sont tracées via [key] (clé convertie en chaine) et [any].
    *
    * @param m un `Map` d'objet n'importe quel
    */
   fun obj(m: Map<*, *>) {
      startObj()
      for ((k, v) in m.entries) {
         // Keys are converted with toString, and a null key becomes "null". Distinct keys with the
         // same string form are each written.
         key(k.toString())
         any(v)
      }
      endObj()
   }

   /**
    * The first matching branch wins. A Collection that also implements IDoJsonisable is traced as
    * an array. Unit is written as null, and any other type falls back to its toString as a json
    * string.
    */
   fun any(d: Any?): Unit = when (d) {
      null, Unit -> nul()
      is CharSequence -> str(d)
      is Collection<*> -> arr(d)
      is Array<*> -> arr(d)
      is Map<*, *> -> obj(d)
      is Number -> num(d)
      is Boolean -> bool(d)
      // Placer les classes appelées aussi directement par des [any] avant ces instructions
      is IDoJsonisable -> d.toJson(this)
      else -> str(d.toString())
   }

   /**
    * Trace un objet Json.
    */
   fun startObj()
   /**
    * Termine le tracé d'un objet Json.
    */
   fun endObj()

   /**
    * Trace le début d'un tableau Json.
    */
   fun startArr()
   /**
    * Termine le tracé d'un tableau Json.
    */
   fun endArr()

   /**
    * These are content-free marker objects that can be passed to directive.
    */
   companion object {
      /**
       * Directive marquant le début d'une valeur.
       */
      val startValDirective = object {}

      /**
       * Directive marquant la fin d'une valeur.
       */
      val endValDirective = object {}
   }
}
