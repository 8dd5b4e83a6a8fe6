package eu.velvevo.kdo.doer

/**
 * Interface de génération de code JavaScript. Hérite de [IDoJson] pour tracer en json des objets json, dans le corps d'une fonction JS.
 */
@JsMarker
interface IDoJs : IDoJson {

   /**
    * `param(exp)` : Introduit une expression Js pour paramétrer un appel de fonction.
    */
   @JsMarker
   interface IDoJsParams {
      /**
       * exp is a ready-made JS expression text, passed as one parameter.
       */
      fun param(exp: CharSequence)

      /**
       * `param { }` : Contient une séquence d'appels de méthodes de [IDoJs] engendrant une expression Js.
       */
      fun param(exp: (IDoJs) -> Unit)
   }


   /**
    * `key(k: CharSequence)`: Trace le nom d'une propriété d'un objet json suivi du séparateur `:`
    */
   override fun key(k: CharSequence): IDoJs

   /**
    * `exp(s)`: Trace une expression JS.
    */
   fun exp(s: CharSequence)

   /**
    * `exp(first, s)`: Trace une séquence d'expressions Js.
    */
   fun exp(first: CharSequence, vararg s: CharSequence) {
      // All pieces go through a single exp { } call, so the implementation gets them as one
      // expression. line(first, s) instead calls exp once per piece.
      exp { js ->
         js.exp(first)
         // The pieces of s follow first in order. With an empty s, only first is traced.
         s.forEach{js.exp(it)}
      }
   }

   /**
    * `exp { }`: Trace une séquence d'expressions Js tracées via un DSL _IDoJs_.
    */
   fun exp(content: (IDoJs) -> Unit)

   /**
    * `line(s)` : Trace une instruction js suivie d'un retour à la ligne.
    */
   fun line(s: CharSequence)

   /**
    * `line(first, s)` : Trace une séquence d'expressions js suivie d'un retour à la ligne.
    * Equivalent à `exp(first); s.forEach {exp(it)} ; br()`.
    */
   fun line(first: CharSequence, vararg s: CharSequence) {
      // Each piece is traced by its own exp call, then br() ends the line. With an empty s, only
      // first and the line break are written.
      exp(first)
      s.forEach{exp(it)}
      br()
   }

   /**
    * `line { }` : Trace une séquence d'instructions js via un DSL _IDoJs_ suivie d'un retour à la ligne.
    */
   fun line(content: (IDoJs) -> Unit)

   /**
    * `br()` : Trace un retour à la ligne.
    */
   fun br()

   /**
    * `function(def, param={}) {}` : Trace une [function d'ES5](https://developer.mozilla.org/fr/docs/Web/JavaScript/Reference/Instructions/function)
    */
   fun Function(def: CharSequence, vararg param: CharSequence, body: (IDoJs) -> Unit)

   /**
    * `ArrowFunExp(def, param={}) {}` : Trace une [arrow function avec expression](https://developer.mozilla.org/fr/docs/Web/JavaScript/Reference/Fonctions/Fonctions_fl%C3%A9ch%C3%A9es)
    */
   fun ArrowFunExp(def: CharSequence, vararg param: CharSequence, exp: (IDoJs) -> Unit)

   /**
    * `ArrowFunBlock(def, param={}) {}` : Trace une [arrow function avec body bloc](https://developer.mozilla.org/fr/docs/Web/JavaScript/Reference/Fonctions/Fonctions_fl%C3%A9ch%C3%A9es) c'est à dire encadré par `{}`.
    */
   fun ArrowFunBlock(def: CharSequence, vararg param: CharSequence, body: (IDoJs) -> Unit)

   /**
    * `if(test) {}` : Trace une instruction [if](https://developer.mozilla.org/fr/docs/Web/JavaScript/Reference/Instructions/if...else)
    */
   fun If(test: CharSequence, body: (IDoJs) -> Unit)

   /**
    * `else {}` : Trace une instruction [else](https://developer.mozilla.org/fr/docs/Web/JavaScript/Reference/Instructions/if...else)
    */
   fun Else(body: (IDoJs) -> Unit)

   /**
    * `block(beforeBrace) {}` : Trace un block Js `beforeBrace` a la suite et termine par `{}`.
    */
   fun block(beforeBrace: CharSequence, body: (IDoJs) -> Unit)

   /**
    * `json {}` : Trace un objet json via un DSL _IDoJson_.
    */
   fun json(json: (IDoJson) -> Unit)

   /**
    * `call(func, params = { param() })` : Trace un appel de fonction Js.
    */
   fun call(func: CharSequence, params: (IDoJsParams.() -> Unit)? = null)


}
