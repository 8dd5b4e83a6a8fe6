package eu.velvevo.commons.syntax.json

abstract class JsonHandlerStack : JsonHandlerBase {
   constructor() : super()
   protected val keys = ArrayList<String?>()
   protected var fDeltaDepth = 1

   override fun initHandler(pHolder: IJsonHandler.IJsonHandlerHolder?, pContainerAlreadyStarted: Boolean): JsonHandlerBase {
      when {
         keys.isEmpty() -> keys.add(null)
         else -> keys[0] = null
      }
      return super.initHandler(pHolder, pContainerAlreadyStarted)
   }

   /**
    * Retourne true si la clé détectée en cours est la clé passée en paramètre et s'il n'y a pas de hiérarchie
    */
   fun keysIs(key: String?): Boolean {
      // Keys compare by identity, so callers must pass the same constant instances given to
      // addInStack.
      return fDepth == fDeltaDepth && keys.size > 0 && keys[0] === key
   }

   fun keysEndsWith(key: String?): Boolean {
      val i = fDepth - fDeltaDepth
      return keys.size > i && keys[i] === key
   }

   fun keysEndsWith(vararg stack: String): Boolean {
      var offset = stack.size - 1
      var i = fDepth - fDeltaDepth
      // Slots below zero or never filled read as OTHERKEY and never match.
      while (offset >= 0) if (keys.getOrElse(i--) { OTHERKEY }
            !== stack[offset--]) return false

      return true
   }

   fun keysAre(vararg stack: String): Boolean {
      var i = fDepth - fDeltaDepth
      // Matches only when the stack length equals the current depth exactly.
      return if (i != stack.size - 1) false else {
         while (i >= 0) if (keys.getOrElse(i) { OTHERKEY }
               !== stack[i--]) return false

         true
      }
   }

   //--------------- Gestion de la pile des clés selon le type objet/array ---------------

   //Démarrage d'objet on ne lève pas d'incrément de pile puisque les valeurs sont bien sur le niveau en cours.
   final override fun xStartObject() {
      // While xStartObject2 runs, key lookups index one slot lower than usual.
      fDeltaDepth = 2
      xStartObject2()
      fDeltaDepth = 1
   }

   open fun xStartObject2() {

   }

   final override fun xStartArray() {
      var i = fDepth - fDeltaDepth
      while (keys.size <= i) keys.add(OTHERKEY)
      // Array items have no key, so this level's slot is cleared.
      keys[i] = null
      xStartArray2()
   }

   open fun xStartArray2() {

   }

   //Vérification de la présence de la clé
   fun addInStack(key: CharSequence, vararg keySet: String): Boolean {
      val i = fDepth - 1
      while (keys.size <= i) keys.add(OTHERKEY)
      for (k in keySet) {
         if (key == k) {
            // Stores the keySet instance, not the parsed key, so later identity checks can match.
            keys[i] = k
            return true
         }
      }
      keys[i] = OTHERKEY
      return false
   }
}
